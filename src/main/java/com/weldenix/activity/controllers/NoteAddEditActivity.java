/*
 * Loads or creates a Discussion2 note, hands it to the edit fragment, then sends it back to the
 * server to save or delete. setupDataAndInitializeUI picks a request by mId. The employee request
 * builds a fresh note with its parent links, and the notation request fetches an existing note.
 * Each listener stores its result in mDiscussion before calling prepareUI. Save and delete both go
 * through saveToServer with SetNotationRequest, and delete only sets a flag on the same object
 * first. mDiscussion is the state every handler reads.
 */
package com.weldenix.activity.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.notes.NoteEditFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.NotationRequest;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Add/edit screen for one note, hosting {@link NoteEditFragment}. An mId of 0 starts a new note
 * owned by the current employee; any other value loads that notation from the server.
 */
public class NoteAddEditActivity extends SimpleModuleAddEditActivity {
  /**
   * The note being edited: null until a request succeeds, then the object the fragment receives
   * and the save request sends.
   */
  private Discussion2 mDiscussion;
  /**
   * True for a new note; it hides the delete action and is set before any request starts.
   */
  private boolean flagNew;

  @Override
  protected int getTitleResId() {
    return R.string.note_edit;
  }

  @Override
  protected int getTitleNewResId() {
    return R.string.note_add;
  }

  @Override
  protected int getIconResId() {
    return R.drawable.ic_menu_notes;
  }

  @Override
  protected int getColorResId() {
    return R.color.bluelight_primary;
  }

  @Override
  protected void setupDataAndInitializeUI() {
    // Skipped once a note is held, so a repeated setup does not refetch and overwrite the edits.
    if(mDiscussion == null) {
      if(mId == 0) {
        flagNew = true;
        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId);
        spiceManager.execute(employeeRequest, employeeRequest.getCacheKey(), employeeRequest.getCacheDuration(), new EmployeeRequestListener());
      } else {
        flagNew = false;
        NotationRequest notationRequest = new NotationRequest(mId);
        // Detailed mode is set on the request; the result is cached under "notation-" plus the id,
        // e.g. "notation-42" for mId 42.
        notationRequest.setDetailed(true);
        spiceManager.execute(notationRequest, "notation-" + mId, -1L, new NoteRequestListener());
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.task_edit, menu);
    // A new note has nothing on the server to delete, so the item is dropped, and the state below
    // records the same for the visibility controller.
    if (flagNew) {
      menu.removeItem(R.id.delete);
    }

    mActionItemVisibilityController = new ActionItemVisibility(this, menu);

    mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
    mActionItemVisibilityController.putMenuItemState(R.id.save, true);
    // The actions are hidden while isLoading is true.
    mActionItemVisibilityController.setVisibility(!isLoading);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        showDiscardDialog();
        break;
      case R.id.save:
        if(validateForm()) {
          saveToServer("Note Saved");
        } else {
          Crouton.makeText(this, "Title is required", Style.ALERT).show();
        }
        // Save returns here, so the shared return below serves only home and delete.
        return true;
      case R.id.delete:
        showConfirmDeleteDialog();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  private boolean validateForm() {
    // Clearing focus makes the form write the typed title into mDiscussion.
    Fragment topLevelFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
    if(topLevelFragment != null) {
      clearWidgetFocus(topLevelFragment);
    }
    return !TextUtils.isEmpty(mDiscussion.getName());
  }

  /**
   * The message rides on the listener and is used only after the server answers;
   * prepareForServerTransfer runs first so the request sends the prepared object.
   */
  private void saveToServer(String message) {
    mDiscussion.prepareForServerTransfer();
    mProgressDialogFragment = DialogUtil.showProgressDialog(this);
    SetNotationRequest request = new SetNotationRequest(mDiscussion);
    spiceManager.execute(request, new SetNotationRequestListener(message));
  }

  @Override
  protected void initFragment() {
    mProgressBar.setVisibility(View.GONE);

    Bundle extras = new Bundle();
    extras.putParcelable("discussion-object", mDiscussion);
    FragmentManager fm = getSupportFragmentManager();
    Fragment noteFragment = fm.findFragmentById(R.id.content_frame);
    // After recreation the fragment manager already holds the fragment, so a new one is added only
    // when the frame is empty; otherwise two would stack.
    if(noteFragment == null) {
      noteFragment = new NoteEditFragment();
      noteFragment.setArguments(extras);
      fm.beginTransaction().add(R.id.content_frame, noteFragment).commit();
    }
  }

  protected void handleConfirmDelete() {
    // Deleting is a save with the delete flag set, so the same request and listener serve both.
    mDiscussion.setDelete(true);
    saveToServer("Note deleted");
  }

  private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {
    public EmployeeRequestListener() {
      super(NoteAddEditActivity.this);
    }

    protected void onRequestFailure(NetworkError networkError) {
      NoteAddEditActivity.this.handleRequestFailure(networkError);
    }

    @Override
    public void onRequestSuccess(Employee employee) {
      // The new note is owned by the current employee and attached to whatever parent was passed.
      mDiscussion = new Discussion2();
      mDiscussion.setOwner(employee);
      // Each parent that was passed sets both the object and its id on the note.
      if(mParentEntry != null) {
        mDiscussion.setParentEntry(mParentEntry);
        mDiscussion.setEntryID(mParentEntry.getEntryID());
      }
      if(mParentLead != null) {
        mDiscussion.setParentLead(mParentLead);
        mDiscussion.setLeadID(mParentLead.getLeadID());
      }
      if(mEntity != null) {
        mDiscussion.setParentEntity(mEntity);
        mDiscussion.setEntityID(mEntity.getEntityID());
      }
      prepareUI();
    }
  }

  private class SetNotationRequestListener extends BasePendingRequestListener<Discussion2> {
    private String mMessage;

    public SetNotationRequestListener(String message) {
      super(NoteAddEditActivity.this);
      mMessage = message;
    }

    protected void onRequestFailure(NetworkError networkError) {
      // Clearing the flag after a failed delete keeps a later save from being sent as a delete.
      mDiscussion.setDelete(false);
      NoteAddEditActivity.this.handleRequestFailure(networkError);
    }

    @Override
    public void onRequestSuccess(Discussion2 discussion2) {
      // The flag tells setServerSuccess whether the note was saved or removed.
      setServerSuccess(mMessage, mDiscussion.isDelete());
    }
  }

  private class NoteRequestListener extends BasePendingRequestListener<Discussion2> {

    public NoteRequestListener() {
      super(NoteAddEditActivity.this);
    }

    protected void onRequestFailure(NetworkError networkError) {
      NoteAddEditActivity.this.handleRequestFailure(networkError);
    }

    @Override
    public void onRequestSuccess(Discussion2 discussion) {
      // Storing the server copy makes later setup calls skip the fetch.
      mDiscussion = discussion;
      prepareUI();
    }
  }
}
