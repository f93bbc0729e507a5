/*
 * Drives the add and edit screen for a discussion post, all of it built around one Discussion2
 * held in mDiscussion. When mId is 0 it fetches the employee for mEntityId and builds a new
 * discussion around them; otherwise it loads the detailed existing notation. Either path ends in
 * prepareUI, and initFragment then passes the model to a DiscussionEditFragment in the content
 * frame. Save and delete both go through saveToServer and SetNotationRequest, and a delete is
 * simply a save with the model's delete flag set.
 */
package com.weldenix.activity.controllers.discussions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.SimpleModuleAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.NotationRequest;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class DiscussionAddEditActivity extends SimpleModuleAddEditActivity {
  private static final String TAG = DiscussionAddEditActivity.class.getSimpleName();
  private Discussion2 mDiscussion;
  /**
   * True only on the create path (mId 0), and it decides whether the delete action exists in the
   * menu.
   */
  private boolean flagNew;

  @Override
  protected int getTitleResId() {
    return R.string.discussion_edit;
  }

  @Override
  protected int getTitleNewResId() {
    return R.string.discussion_add;
  }

  @Override
  protected int getIconResId() {
    return R.drawable.ic_menu_discussion;
  }

  @Override
  protected int getColorResId() {
    return R.color.bluelight_primary;
  }

  @Override
  protected void setupDataAndInitializeUI() {
    // Requests run only while no model is held, so a discussion that is already loaded or built is
    // not fetched again or replaced.
    if(mDiscussion == null) {
      if(mId == 0) {
        flagNew = true;
        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId);
        spiceManager.execute(employeeRequest, employeeRequest.getCacheKey(), employeeRequest.getCacheDuration(), new EmployeeRequestListener());
      } else {
        performRequests();
        flagNew = false;
      }
    }
  }

  private void performRequests() {
    NotationRequest notationRequest = new NotationRequest(mId);
    notationRequest.setDetailed(true);
    // The cache key is built from the id, so id 42 gives "notation-42"; -1L is the cache duration
    // passed to the spice manager.
    spiceManager.execute(notationRequest, "notation-" + mId, -1L, new DiscussionRequestListener());
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.task_edit, menu);
    // A new discussion has nothing on the server to delete, so the item is removed and the
    // visibility controller is told the same through !flagNew.
    if (flagNew) {
      menu.removeItem(R.id.delete);
    }

    mActionItemVisibilityController = new ActionItemVisibility(this, menu);

    mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
    mActionItemVisibilityController.putMenuItemState(R.id.save, true);
    // All tracked actions stay hidden while a request is loading.
    mActionItemVisibilityController.setVisibility(!isLoading);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isValid;
    switch (item.getItemId()) {
      case android.R.id.home:
        showDiscardDialog();
        break;
      case R.id.save:
        isValid = validateForm();
        if(isValid) {
          saveToServer("Discussion Saved");
        } else {
          Crouton.makeText(this, "Title is required", Style.ALERT).show();
        }
        // Save returns here; home and delete break out of the switch and reach the shared return
        // true below.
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
    // ensure focus is cleared to trigger the focuslistener and store last value
    Fragment topLevelFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
    // Clearing focus fires the title's focus listener, which copies the typed text into the
    // model's name; without this step the last edit could be missed by the check below. Only the
    // name is required, and an empty or null name fails.
    if(topLevelFragment != null) {
      clearWidgetFocus(topLevelFragment);
    }

    //validate required fields
    if (TextUtils.isEmpty(mDiscussion.getName())) {
      return false;
    }
    return true;
  }

  private void saveToServer(String message) {
    // A progress dialog is kept in mProgressDialogFragment while the request runs, and the
    // listener reports either the success message or the network error.
    mDiscussion.prepareForServerTransfer();
    mProgressDialogFragment = DialogUtil.showProgressDialog(this);
    SetNotationRequest request = new SetNotationRequest(mDiscussion);
    spiceManager.execute(request,  new SetNotationRequestListener(message));
  }

  @Override
  protected void initFragment() {
    mProgressBar.setVisibility(View.GONE);

    Bundle extras = new Bundle();
    extras.putParcelable("discussion-object", mDiscussion);
    FragmentManager fm = getSupportFragmentManager();
    Fragment discussionInfoFragment = fm.findFragmentById(R.id.content_frame);
    // A new fragment is added only when the content frame is empty, so a recreated activity keeps
    // the fragment it already has instead of stacking a second one.
    if(discussionInfoFragment == null) {
      discussionInfoFragment = new DiscussionEditFragment();
      discussionInfoFragment.setArguments(extras);
      fm.beginTransaction().add(R.id.content_frame, discussionInfoFragment).commit();
    }
  }

  protected void handleConfirmDelete() {
    // The flag travels to the server with the ordinary save request, and the failure listener
    // resets it.
    mDiscussion.setDelete(true);
    saveToServer("Discussion deleted");
  }



  private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {
    public EmployeeRequestListener() {
      super(DiscussionAddEditActivity.this);
    }

    protected void onRequestFailure(NetworkError networkError) {
      DiscussionAddEditActivity.this.handleRequestFailure(networkError);
    }

    @Override
    public void onRequestSuccess(Employee result) {
      // Builds a fresh discussion post owned by the fetched employee, with that employee as its
      // first recipient, and links it to the parent entry or lead when the screen was opened from
      // one.
      mDiscussion = new Discussion2();
      mDiscussion.setFlags(Discussion2.NOTATION_FLAG_DISCUSSION_POST);
      mDiscussion.setOwner(result);
      mDiscussion.addNotationRecipient(new NotationRecipient(1, result));
      if(mParentEntry != null) {
        mDiscussion.setParentEntry(mParentEntry);
        mDiscussion.setEntryID(mParentEntry.getEntryID());
      }
      if(mParentLead != null) {
        mDiscussion.setLeadID(mParentLead.getLeadID());
        mDiscussion.setParentLead(mParentLead);
      }
      mDiscussion.setFlags(Discussion2.NOTATION_FLAG_DISCUSSION_POST);
      prepareUI();
    }
  }

  private class SetNotationRequestListener extends BasePendingRequestListener<Discussion2> {
    private String mMessage;

    public SetNotationRequestListener(String message) {
      super(DiscussionAddEditActivity.this);
      mMessage = message;
    }

    protected void onRequestFailure(NetworkError networkError) {
      // Resetting the flag means a failed delete leaves the model unmarked, so a later plain save
      // is not sent as a delete.
      mDiscussion.setDelete(false);
      DiscussionAddEditActivity.this.handleRequestFailure(networkError);
    }

    @Override
    public void onRequestSuccess(Discussion2 discussion2) {
      // The delete decision passed on comes from the local model's flag, not from the returned
      // discussion.
      setServerSuccess(mMessage, mDiscussion.isDelete());
    }
  }

  private class DiscussionRequestListener extends BasePendingRequestListener<Discussion2> {

    public DiscussionRequestListener() {
      super(DiscussionAddEditActivity.this);
    }

    protected void onRequestFailure(NetworkError networkError) {
      DiscussionAddEditActivity.this.handleRequestFailure(networkError);
    }

    @Override
    public void onRequestSuccess(Discussion2 discussion) {
      // The server's detailed discussion becomes the model, and prepareUI then builds the form
      // from it.
      mDiscussion = discussion;
      prepareUI();
    }
  }
}
