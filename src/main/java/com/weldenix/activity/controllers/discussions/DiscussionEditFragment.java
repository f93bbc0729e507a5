/*
 * Builds the edit form for a discussion (title, attached-to entry, recipients and rich-text
 * description) and writes every change straight into the inherited mDiscussion model. The title
 * reaches the model when the field loses focus, which is why the host activity clears focus before
 * it validates. The description, attached-to entry, owner and recipients are picked in other
 * screens started for a result, and onActivityResult applies each result by its request code.
 * Recipient rows are built from getTo(). Removing a row marks the recipient and its person as
 * deleted instead of dropping them from the list.
 */
package com.weldenix.activity.controllers.discussions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.controllers.notes.NoteBaseEditFragment;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.HTMLTextView;
import com.weldenix.activity.widgets.IncludeEntityRemovableView;

import java.util.ArrayList;
import java.util.List;

public class DiscussionEditFragment extends NoteBaseEditFragment implements EditFormFragment {
  private static final String TAG = DiscussionEditFragment.class.getSimpleName();
  private ImageView mAddRemovable;
  private EntryChooserTextView mAttachedTo;
  private Employee mEmployee;
  private LinearLayout mIncludeContainer;
  private HTMLTextView mDescription;
  private EntityChooserDecorator entityChooserDecorator;
  private EditText mTitle;

  /**
   * Each code sends a returned result to its own branch in onActivityResult.
   */
  public static final int REQUEST_CODE_DESCRIPTION = 1;
  public static final int REQUEST_CODE_FROM = 2;
  public static final int REQUEST_CODE_ATTACHED_TO = 3;
  public static final int REQUEST_CODE_INCLUDES = 4;

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.discussion_edit_description, container, false);
    mTitle = (EditText) rootView.findViewById(R.id.title);
    mDescription = (HTMLTextView) rootView.findViewById(R.id.description);

    // bind edittexts to model data
    mTitle.setText(mDiscussion.getName());
    // Losing focus with an empty title shows the required-field error; on every focus change the
    // current text is copied into the model's name.
    mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
          mTitle.setError(getResources().getString(R.string.required_field));
        }
        mDiscussion.setName(mTitle.getText().toString());
      }
    });
    mTitle.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // This only clears the error once text is present; an emptied field gets its error again
        // only on focus loss.
        if (!TextUtils.isEmpty(mTitle.getText())) {
          mTitle.setError(null);
        }
      }
    });


    //set up the attached-to picker
    mAttachedTo = (EntryChooserTextView) rootView.findViewById(R.id.attached_chooser);
    // A set entry id shows the parent entry. With no entry and no entity, a lead id shows the
    // lead's entry if the parent lead is loaded, and no lead starts the picker empty. With an
    // entity id, or a lead id but no parent lead, the picker is not initialised at all.
    if (mDiscussion.getEntryID() != 0) {
      mAttachedTo.init(mDiscussion.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);
    } else if(mDiscussion.getEntityID() == 0) {
      if (mDiscussion.getLeadID() != 0) {
        if(mDiscussion.getParentLead() != null) {
          mAttachedTo.init(mDiscussion.getParentLead().extractEntry(), REQUEST_CODE_ATTACHED_TO, this);
        }
      }
      else {
        mAttachedTo.init(null, REQUEST_CODE_ATTACHED_TO, this);
      }
    }

    mIncludeContainer = (LinearLayout) rootView.findViewById(R.id.include_container);
    mAddRemovable = (ImageView) rootView.findViewById(R.id.add_removable);

    // The decorator opens an employee chooser from the add icon, preset with the current include
    // entities, and its result comes back under REQUEST_CODE_INCLUDES.
    entityChooserDecorator = new EntityChooserDecorator(mAddRemovable, mDiscussion.getIncludeEntities(), EntityChooserDecorator.Type.EMPLOYEE, REQUEST_CODE_INCLUDES, this);

    if(mDiscussion.getTo() != null) {
      for (int i = 0; i < mDiscussion.getTo().size(); i++) {
        final NotationRecipient member = mDiscussion.getTo().get(i);
        // Deleted persons get no row, but i is still used as the position, so row positions match
        // list indexes; if item 1 is deleted, the rows carry 0 and 2.
        if (!member.getPerson().isDelete()) {
          final IncludeEntityRemovableView rView = new IncludeEntityRemovableView(getActivity(), i, member.getPerson().getName(), member.isResponseRequested());
          rView.setRemovableItemViewListener(new IncludeEntityRemovableView.RemovableItemViewListener() {
            @Override
            public void removeIconClicked(int position) {
              // The recipient stays in getTo() with both delete flags set, so the saved model
              // still carries the removal.
              mIncludeContainer.removeView(rView);
              member.getPerson().setDelete(true);
              member.setDelete(true);
            }

            @Override
            public void requestResponseSwitchChanged(int position, boolean on) {
              member.setResponseRequested(on);
            }
          });
          mIncludeContainer.addView(rView);
        }
      }
    }

    // add click handler for description to open up richtext editor
    mDescription.setSpiceManager(getSpiceManagerFromActivity());
    mDescription.setHtml(mDiscussion.getNote());
    mDescription.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
        // The current HTML is sent under "edit_description", and the editor returns the new HTML
        // under the same key.
        i.putExtra("edit_description", mDiscussion.getNote());
        startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
      }
    });

    return rootView;
  }

  @Override
  public void removeFocusFromViews() {
    mTitle.clearFocus();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed results change nothing.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == REQUEST_CODE_DESCRIPTION) {
        String resultHtml = data.getStringExtra("edit_description");
        // save model data
        mDiscussion.setNote(resultHtml);
        // manually update views
        mDescription.setHtml(mDiscussion.getNote());
      } else if (requestCode == REQUEST_CODE_FROM) {
        List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
        // The first selected entity becomes the owner, and an empty selection clears the owner.
        if(selectedEntities.size() > 0) {
          mDiscussion.setOwner(selectedEntities.get(0));
        } else {
          mDiscussion.setOwner(null);
        }
      } else if(requestCode == REQUEST_CODE_ATTACHED_TO) {
        EntrySearchResponse entry = data.getParcelableExtra("selection");
        if(entry != null) {
          // The model stores the entry's calendar view while the picker is bound to the raw entry;
          // a null selection clears both.
          mDiscussion.setAttachTo(entry.extractCalendarView());
        } else {
          mDiscussion.setAttachTo(null);
        }
        mAttachedTo.bind(entry);
      }else if(requestCode == REQUEST_CODE_INCLUDES) {
        // The whole recipient list is rebuilt from the selection and replaces the earlier one.
        // Each entity's delete flag carries over, a null or empty selection leaves no recipients,
        // and every new row starts with its response switch off.
        mIncludeContainer.removeAllViews();
        ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
        ArrayList<NotationRecipient> notationRecipients  = new ArrayList<NotationRecipient>();
        if(selectedEntities != null && selectedEntities.size() > 0) {
          for (int i = 0; i < selectedEntities.size(); i++) {
            NotationRecipient notationRecipient = new NotationRecipient(1, selectedEntities.get(i));
            notationRecipient.setDelete(selectedEntities.get(i).isDelete());
            notationRecipients.add(notationRecipient);
          }
        }
        mDiscussion.setTo(notationRecipients);
        for(int i = 0; i < mDiscussion.getTo().size(); i++) {
          final NotationRecipient member = mDiscussion.getTo().get(i);
          if(!member.getPerson().isDelete()) {
            final IncludeEntityRemovableView rView = new IncludeEntityRemovableView(getActivity(), i, member.getPerson().getName(), false);
            rView.setRemovableItemViewListener(new IncludeEntityRemovableView.RemovableItemViewListener() {
              @Override
              public void removeIconClicked(int position) {
                mIncludeContainer.removeView(rView);
                member.getPerson().setDelete(true);
                member.setDelete(true);
              }

              @Override
              public void requestResponseSwitchChanged(int position, boolean on) {
                member.setResponseRequested(on);
              }
            });
            mIncludeContainer.addView(rView);
          }
        }

        // Rebinding points the decorator at the new include entities, so the next chooser opens
        // with the current selection.
        entityChooserDecorator.bind(mDiscussion.getIncludeEntities());
      }
    }
  }
}
