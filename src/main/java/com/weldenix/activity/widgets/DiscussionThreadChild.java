/*
 * Renders one reply card in a discussion thread. It shows the note with images fetched through the
 * spice manager, the time since the last change, the owner's avatar and name, the avatars of
 * recipients asked to respond, and a responded badge. The constructor inflates and styles the
 * views once, and bind fills them from a Discussion2. bind only appends avatars, only hides the
 * request row and label, and only shows the badge; it never resets any of them.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.URLImageParser;
import com.weldenix.activity.util.ViewHelper;

import java.util.Date;

public class DiscussionThreadChild extends LinearLayout {

    private TextView mTimeElapsed;
    private EntityLinkView mEntityLinkView;
    private TextView mNote;
    private TextView mResponded;
    private TextView mRequestSentLabel;
    private LinearLayout mRequestSentContainer;
    /**
     * Passed to each URLImageParser and EntityLinkView for loading. The owner avatar is skipped
     * when it is null.
     */
    private SpiceManager mSpiceManager;

    public DiscussionThreadChild(Context context, SpiceManager spiceManager) {
        super(context);
        mSpiceManager = spiceManager;
        init();
    }

    private void init() {
        LayoutInflater from = LayoutInflater.from(getContext());
        from.inflate(R.layout.card_thread_child, this);
        mEntityLinkView = (EntityLinkView) findViewById(R.id.owner_image); //this is actually the avatar and name view of entitylinkview
        mEntityLinkView.setDisplayType(EntityLinkView.DisplayType.AvatarAndName);
        mEntityLinkView.setTextColor(getResources().getColor(R.color.gray_darker));
        mTimeElapsed = (TextView) findViewById(R.id.time_elapsed);
        mNote = (TextView) findViewById(R.id.note);

        mResponded = (TextView) findViewById(R.id.responded);

        mRequestSentLabel = (TextView) findViewById(R.id.request_sent_label);
        mRequestSentContainer = (LinearLayout) findViewById(R.id.response_container);

        this.setOrientation(LinearLayout.VERTICAL);
        int pxSize = ViewHelper.dpToPixels(getContext(), 8); //8dp
        this.setPadding(pxSize, pxSize, pxSize, pxSize);
        this.setBackgroundResource(R.drawable.bg_card_field);

    }

    public void bind(Discussion2 discussion) {
        // A new parser is made on every bind, tied to mNote and the spice manager.
        URLImageParser imageParser = new URLImageParser(mNote, getContext(), mSpiceManager);
        mNote.setText(discussion.getFormattedNote(imageParser));
        
        // When serverToDate returns null for the server string, the time label is set to an empty
        // string.
        Date lastModified = DateTimeUtils2.serverToDate(discussion.getDateLastModifiedString());
        String elapsedTime = "";
        if (lastModified != null) {
            elapsedTime = DateTimeUtils2.formatRelativeToNow(getContext(), lastModified.getTime());
        }
        mTimeElapsed.setText(elapsedTime);
        if (discussion.getOwner() != null && mSpiceManager != null) {
            mEntityLinkView.bind(discussion.getOwner(), mSpiceManager);
        }

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int marginLeftDp = ViewHelper.dpToPixels(getContext(), 8); // 8dp
        // setMargins takes left, top, right, bottom, so the 8dp gap falls to the right of each
        // avatar. One params object is reused for every avatar added.
        lp.setMargins(0, 0, marginLeftDp, 0); //set some margins
        int sizeResponseRequested = 0;
        if (discussion.getTo() != null) {
            for (NotationRecipient nr : discussion.getTo()) {
                // Only recipients flagged as response-requested get an avatar. The counter records
                // how many, so a count of zero hides the row and its label.
                if (nr.isResponseRequested()) {
                    sizeResponseRequested++;
                    EntityLinkView entityLinkView = new EntityLinkView(getContext());
                    entityLinkView.setDisplayType(EntityLinkView.DisplayType.AvatarOnly);
                    entityLinkView.bind(nr.getPerson(), mSpiceManager);
                    mRequestSentContainer.addView(entityLinkView, lp);
                }
            }
        }

        if (sizeResponseRequested == 0) {
            mRequestSentContainer.setVisibility(GONE);
            mRequestSentLabel.setVisibility(GONE);
        }

        //if this was a response post, show it as responded
        if (discussion.isResponsePost()) {
            // The badge is only ever made visible here; nothing in bind hides it again.
            mResponded.setText("RESPONDED");
            mResponded.setVisibility(VISIBLE);
        }

    }
    
    
}
