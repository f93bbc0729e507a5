/*
 * Renders the header card of a discussion thread: its name, the entry it is attached to, the time
 * since the last change, and an avatar for every included recipient. init inflates the layout and
 * applies padding and background. bind then fills those views, appending one avatar per recipient
 * without filtering on any flag.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;

import java.util.Date;
import java.util.List;

public class DiscussionThreadMain extends LinearLayout {

    private static final String TAG = DiscussionThreadMain.class.getSimpleName();

    private TextView mName;
    private TextView mTimeElapsed;
    private EntryLinkView mAttachTo;
    private LinearLayout mIncludesContainer;
    /**
     * Set only by the (Context, SpiceManager) constructor. The XML constructors leave it null, and
     * bind still passes it to each avatar.
     */
    private SpiceManager mSpiceManager;

    public DiscussionThreadMain(Context context, SpiceManager spiceManager) {
        super(context);
        mSpiceManager = spiceManager;
        init();
    }

    public DiscussionThreadMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiscussionThreadMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater from = LayoutInflater.from(getContext());
        from.inflate(R.layout.card_thread_main, this);
        mName = (TextView) findViewById(R.id.name);
        mTimeElapsed = (TextView) findViewById(R.id.time_elapsed);
        mAttachTo = (EntryLinkView) findViewById(R.id.attached_to);
        mIncludesContainer = (LinearLayout) findViewById(R.id.includes_container);

        this.setOrientation(LinearLayout.VERTICAL);
        int pxSize = ViewHelper.dpToPixels(getContext(), 8);
        this.setPadding(pxSize, pxSize, pxSize, pxSize);
        this.setBackgroundResource(R.drawable.bg_card_field);

    }

    /**
     * The includes come separately from the discussion, so the caller decides which recipients
     * appear. A null attach-to leaves mAttachTo as inflated, and a date that serverToDate cannot
     * parse gives an empty time label.
     */
    public void bind(Discussion2 discussion, List<NotationRecipient> includes) {
        mName.setText(discussion.getName());
        if (discussion.getAttachTo() != null) {
            mAttachTo.bind(discussion.getAttachTo());
        }
        Date lastModified = DateTimeUtils2.serverToDate(discussion.getDateLastModifiedString());
        String elapsedTime = "";
        if (lastModified != null) {
            elapsedTime = DateTimeUtils2.formatRelativeToNow(getContext(), lastModified.getTime());
        }
        mTimeElapsed.setText(elapsedTime);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int marginLeftDp = ViewHelper.dpToPixels(getContext(), 8); // 8dp
        // Margins are left, top, right, bottom, so each avatar gets an 8dp gap on its right. One
        // params object is shared by all avatars.
        lp.setMargins(0, 0, marginLeftDp, 0); //set some margins
        if (includes != null) {
            for (NotationRecipient nr : includes) {
                EntityLinkView entityLinkView = new EntityLinkView(getContext());
                entityLinkView.setDisplayType(EntityLinkView.DisplayType.AvatarOnly);
                entityLinkView.bind(nr.getPerson(), mSpiceManager);
                mIncludesContainer.addView(entityLinkView, lp);
            }
        }


    }


}
