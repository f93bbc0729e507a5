/*
 * A quick-add screen that creates a discussion. onCreate builds a fresh Discussion2 and, when
 * arguments are present, seeds it with the employee passed under "entity-object" as owner and
 * first recipient. onViewCreated wires the title, attached-to chooser, include list and
 * description field to that model. The chooser and editor activities are launched with the three
 * request codes, and their results are written back into the model in onActivityResult. saveItem
 * checks that the name is non-empty and then sends the model through spiceManager with a
 * SetNotationRequest, showing a progress dialog while it waits; mDiscussion is the single model
 * every listener writes into.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.IncludeEntityRemovableView;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

public class DiscussionQuickAdd extends BaseQuickaddFragment {

    private static final String TAG = DiscussionQuickAdd.class.getSimpleName();
    /**
     * Request codes tell onActivityResult which launched screen is returning, so these three
     * values must stay distinct from each other.
     */
    public static final int REQUEST_CODE_ATTACHED_TO = 1;
    public static final int REQUEST_CODE_DESCRIPTION = 2;
    public static final int REQUEST_CODE_INCLUDES = 3;

    private TextView mTitle;
    private TextView mDescription;
    /**
     * Form state lives here rather than in the views; each field listener copies its value into
     * this object, and saveToServer sends it.
     */
    private Discussion2 mDiscussion;
    private Employee mEmployee;
    private EntryChooserTextView mAttachedTo;
    private LinearLayout mIncludeContainer;
    private EntityChooserDecorator entityChooserDecorator;

    @Override
    protected int getTitleResId() {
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
    protected int getLayoutResId() {
        return R.layout.quickadd_discussion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDiscussion = new Discussion2();

        // Without arguments the discussion starts with no owner, no recipients and no flags set
        // here.
        if (getArguments() != null) {
            mEmployee = getArguments().getParcelable("entity-object");

            mDiscussion.setOwner(mEmployee);
            // The passing employee is added as a recipient with type 1, the same value used for
            // every recipient built in onActivityResult.
            mDiscussion.addNotationRecipient(new NotationRecipient(1, mEmployee));
            mDiscussion.setFlags(Discussion2.NOTATION_FLAG_DISCUSSION_POST);

        }
    }

    @Override
    protected void saveItem() {
        // validateForm clears the title's focus first, which fires the focus listener that copies
        // the typed text into the model before the name is checked.
        if (validateForm()) {
            saveToServer("Discussion Saved");
        } else {
            Crouton.makeText(getActivity(), "Title is required", Style.ALERT).show();
        }

        // Clearing focus again also runs the focus listener, so a blank title still gets its error
        // marker after a failed save.
        mTitle.clearFocus();
    }

    /**
     * The message is handed to the listener and shown only on success, through
     * finishScreenAndNotify.
     */
    private void saveToServer(String message) {
        // save to server
        mDiscussion.prepareForServerTransfer();
        // The creation date is cleared after prepareForServerTransfer, so the request is sent
        // without one.
        mDiscussion.setDateCreated(null);
        // The dialog is stored in the inherited field, so base-class helpers such as
        // dismissProgressDialog can close it later.
        mProgressDialogFragment = ProgressDialogFragment.newInstance("Loading", "Saving data to server");
        mProgressDialogFragment.show(getActivity().getSupportFragmentManager(), "progress-dialog");

        SetNotationRequest request = new SetNotationRequest(mDiscussion);
        spiceManager.execute(request, new SetNotationRequestListener(message));
    }

    public boolean validateForm() {
        mTitle.clearFocus();
        // Only the model's name is checked, not the view text, so the name is valid only if focus
        // has moved away after the last edit.
        return !TextUtils.isEmpty(mDiscussion.getName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.bluelight_darker);

        // title
        mTitle = (EditText) getView().findViewById(R.id.title);
        mTitle.setText(mDiscussion.getName());
        // The name is copied into the model on every focus change, both gaining and losing. Losing
        // focus with empty text also marks the field as required.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(mTitle.getText())) {
                        mTitle.setError(getResources().getString(R.string.required_field));
                    }
                }
                // bind to model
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
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        // attached to
        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_to);
        CalendarView calendarView = mDiscussion.getAttachTo();

        EntrySearchResponse entry = null;
        // A discussion with no attachment passes a null entry, so the chooser starts empty.
        if (calendarView != null) {
            entry = calendarView.extractEntry();
        }
        mAttachedTo.init(entry, REQUEST_CODE_ATTACHED_TO, this);


        // includes
        mIncludeContainer = (LinearLayout) getView().findViewById(R.id.include_container);

        ImageView addRemovable = (ImageView) getView().findViewById(R.id.add_removable);
        // The decorator gets the discussion's include entities and request code 3, so its chooser
        // result is handled by the REQUEST_CODE_INCLUDES branch.
        entityChooserDecorator = new EntityChooserDecorator(addRemovable, mDiscussion.getIncludeEntities(),
                EntityChooserDecorator.Type.EMPLOYEE, REQUEST_CODE_INCLUDES, this);

        // include members
        if (mDiscussion.getTo() != null) {
            for (int i = 0; i < mDiscussion.getTo().size(); i++) {
                final NotationRecipient member = mDiscussion.getTo().get(i);
                // Null members, members without a person, and people already flagged as deleted
                // are skipped, so no row is created for them. The loop index still advances, so a
                // row's position is its index in getTo(), not its place in the container.
                if (member != null && member.getPerson() != null && !member.getPerson().isDelete()) {
                    final IncludeEntityRemovableView rView = new IncludeEntityRemovableView(getActivity(), i, member.getPerson().getName(), false);
                    rView.setRemovableItemViewListener(new IncludeEntityRemovableView.RemovableItemViewListener() {
                        @Override
                        public void removeIconClicked(int position) {
                            // Removing a row does not take the recipient out of the list; it sets
                            // the delete flag on both the person and the recipient, so the
                            // recipient stays in getTo() marked as deleted.
                            mIncludeContainer.removeView(rView);
                            member.getPerson().setDelete(true);
                            member.setDelete(true);
                        }

                        @Override
                        public void requestResponseSwitchChanged(int position, boolean checked) {
                            member.setResponseRequested(checked);
                        }
                    });
                    mIncludeContainer.addView(rView);
                }

            }
        }


        // description
        mDescription = (TextView) getView().findViewById(R.id.description);

        // The note is stored as HTML; fromHtml renders it for display, while the editor receives
        // the raw HTML.
        mDescription.setText(Html.fromHtml(mDiscussion.getNote()));

        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mDiscussion.getNote());
                startActivityForResult(i, DiscussionQuickAdd.REQUEST_CODE_DESCRIPTION);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the model and views as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A null selection clears the attachment. For example, if the chooser returns no
                // "selection" extra, setAttachTo(null) runs and bind(null) empties the field.
                if (entry != null) {
                    mDiscussion.setAttachTo(entry.extractCalendarView());
                } else {
                    mDiscussion.setAttachTo(null);
                }
                mAttachedTo.bind(entry);


            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String resultHtml = data.getStringExtra("edit_description");
                // The editor returns HTML under the same "edit_description" key it was given, and
                // this is stored as is before being rendered again.
                mDiscussion.setNote(resultHtml);
                mDescription.setText(Html.fromHtml(mDiscussion.getNote()));

            } else if (requestCode == REQUEST_CODE_INCLUDES) {
                // The row list is rebuilt from scratch because the selection result is handled as
                // the full set of included people, not as additions.
                mIncludeContainer.removeAllViews();

                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                ArrayList<NotationRecipient> notationRecipients = new ArrayList<NotationRecipient>();
                if (selectedEntities != null && selectedEntities.size() > 0) {
                    for (int i = 0; i < selectedEntities.size(); i++) {
                        // Each selected entity becomes a recipient with type 1, and its delete
                        // flag is copied over. For example, with three entities of which one is
                        // flagged deleted, the list gets three recipients, but the loop below
                        // shows only two rows.
                        NotationRecipient notationRecipient = new NotationRecipient(1, selectedEntities.get(i));
                        notationRecipient.setDelete(selectedEntities.get(i).isDelete());
                        notationRecipients.add(notationRecipient);
                    }
                }

                // The list passed here holds only the entities from this selection; it does not
                // include the recipient added in onCreate.
                mDiscussion.setTo(notationRecipients);


                // include members
                for (int i = 0; i < mDiscussion.getTo().size(); i++) {
                    final NotationRecipient member = mDiscussion.getTo().get(i);
                    if (!member.getPerson().isDelete()) {
                        final IncludeEntityRemovableView rView = new IncludeEntityRemovableView(getActivity(), i, member.getPerson().getName(), false);
                        rView.setRemovableItemViewListener(new IncludeEntityRemovableView.RemovableItemViewListener() {
                            @Override
                            public void removeIconClicked(int position) {
                                mIncludeContainer.removeView(rView);
                                member.getPerson().setDelete(true);
                                member.setDelete(true);
                            }

                            @Override
                            public void requestResponseSwitchChanged(int position, boolean checked) {
                                member.setResponseRequested(checked);
                            }
                        });
                        mIncludeContainer.addView(rView);
                    }

                }

                // The decorator is rebound to the updated include entities, so the next chooser
                // launch starts from the current selection.
                entityChooserDecorator.bind(mDiscussion.getIncludeEntities());
            }

        }
    }


    /**
     * This listener is bound to the activity at construction time. On success it ignores the
     * returned discussion, closes the progress dialog and finishes the screen with the stored
     * message; failures go to the inherited handleRequestFailure.
     */
    private class SetNotationRequestListener extends BasePendingRequestListener<Discussion2> {
        private String mMessage;

        public SetNotationRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Discussion2 note) {
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }
    }
}
