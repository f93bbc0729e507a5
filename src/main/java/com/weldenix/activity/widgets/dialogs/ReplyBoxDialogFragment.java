/*
 * Hosts a reply editor for a discussion inside a dialog. The Discussion2 arrives through the
 * arguments and is shown in a DiscussionReplyView. Body edits go out to RichtextEditorActivity,
 * and recipient choices go to the view's entity chooser. Each request code routes its result back
 * into onActivityResult, which updates both the view and the same discussion object. A reply click
 * hands that updated object to the listener set through setListener.
 */
package com.weldenix.activity.widgets.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.widgets.DiscussionReplyView;

import java.util.ArrayList;

public class ReplyBoxDialogFragment extends DialogFragment {
    private static final String TAG = ReplyBoxDialogFragment.class.getSimpleName();

    public static final String KEY_DISCUSSION = "discussion";
    /**
     * These two codes let onActivityResult tell a body edit apart from a recipient selection.
     */
    public static final int REQUEST_CODE_BODY = 1;
    public static final int REQUEST_CODE_INCLUDES = 2;

    private DiscussionReplyView mReplyBox;
    private Discussion2 mDiscussion;
    /**
     * If no listener has been set, reply clicks are silently ignored.
     */
    private ReplyListener mListener;

    public ReplyBoxDialogFragment() {
    }

    public interface ReplyListener {
        public void onReplyClick(Discussion2 reply);
    }

    public void setListener(ReplyListener listener) {
        mListener = listener;
    }

    public static ReplyBoxDialogFragment newInstance(Discussion2 discussion) {
        ReplyBoxDialogFragment fragment = new ReplyBoxDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_DISCUSSION, discussion);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The discussion is rebuilt from the arguments every time the dialog is created.
        mDiscussion = getArguments().getParcelable(KEY_DISCUSSION);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mReplyBox = new DiscussionReplyView(getActivity());

        // Passes this fragment and the includes code, which onActivityResult checks.
        mReplyBox.setupEntityChooser(REQUEST_CODE_INCLUDES, this);
        // Preselects the recipients that are already stored on the discussion.
        mReplyBox.setInclude(mDiscussion.getTo());
        mReplyBox.setCancelIncluded(true);
        mReplyBox.setClickListener(new DiscussionReplyView.ClickListener() {
            @Override
            public void onReplyClicked() {
                if (mListener != null) {
                    // Sends the discussion object that onActivityResult has updated with the
                    // edited note and recipients.
                    mListener.onReplyClick(mDiscussion);
                }
            }

            @Override
            public void onBodyClicked(TextView tv) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                // The current body goes out under "edit_description", and the edited HTML comes
                // back under the same key.
                i.putExtra("edit_description", tv.getText().toString());
                // Started from the fragment so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(i, REQUEST_CODE_BODY);
            }

            @Override
            public void onCancelClicked() {
                ReplyBoxDialogFragment.this.dismiss();
            }
        });

        builder.setView(mReplyBox);
        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored, so the body and recipients stay unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_BODY) { // Coming from description edit
                final String resultHtml = data.getStringExtra("edit_description");
                mReplyBox.setBody(resultHtml);
                // The view and the discussion get the same HTML so the reply sent matches what is
                // shown.
                mDiscussion.setNote(resultHtml);
            } else if (requestCode == REQUEST_CODE_INCLUDES) { // Coming from entity chooser
                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                ArrayList<NotationRecipient> notationRecipients = mReplyBox.updateIncludes(selectedEntities);
                // The recipients returned by updateIncludes replace the discussion's whole
                // to-list.
                mDiscussion.setTo(notationRecipients);
            }
        }
    }
}
