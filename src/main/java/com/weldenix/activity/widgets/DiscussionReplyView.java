/*
 * Builds a reply box for a discussion: a title, an HTML-rendered body, reply and optional cancel
 * buttons, and a row of removable recipient chips. Clicks on the body, reply and cancel views are
 * forwarded to one ClickListener. Recipients arrive either as NotationRecipient objects through
 * setInclude or as picked Entity objects through updateIncludes. In both paths each chip's
 * handlers change the shared recipient objects in place, and an entity list is passed on to the
 * chooser decorator. setupEntityChooser must run before either include method, because both call
 * bind on the decorator it creates.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class DiscussionReplyView extends LinearLayout {

    private static final String TAG = DiscussionReplyView.class.getSimpleName();

    private TextView mTitle;
    private TextView mReplyBody;
    private FrameLayout mReplyButton;
    private TextView mCancelButton;
    private LinearLayout mIncludeContainer;
    private TextView mAddRemovable;
    private ClickListener mListener;
    /**
     * Created by setupEntityChooser and null until then, yet setInclude and updateIncludes both
     * call bind on it.
     */
    private EntityChooserDecorator mEntityChooserDecorator;

    private int mNotationId;

    /**
     * The body is parsed as HTML, so its markup is rendered rather than shown as literal tags.
     */
    public void setBody(String body) {
        mReplyBody.setText(Html.fromHtml(body));
    }

/**
 * Adds one removable chip for each recipient whose person is not logically deleted, without
 * clearing chips already present. Each chip's id is its index in includes, so skipped entries
 * leave gaps: with B deleted in [A, B, C], the chips get ids 0 and 2. A null list leaves both the
 * view and the decorator untouched.
 */
public void setInclude(List<NotationRecipient> includes) {
    if (includes != null) {
        ArrayList<Entity> entities = new ArrayList<>();
        for (int i = 0; i < includes.size(); i++) {
            final NotationRecipient member = includes.get(i);
            if (!member.getPerson().isDelete()) {//only include entitys that are not logically deleted
                final IncludeEntityRemovableView rView = new IncludeEntityRemovableView(getContext(), i, member.getPerson().getName(), false);
                rView.setRemovableItemViewListener(new IncludeEntityRemovableView.RemovableItemViewListener() {
                    @Override
                    public void removeIconClicked(int viewId) {
                        // Removing a chip also flags both the person and the recipient as deleted.
                        // The caller's list keeps the entry but marks it, so a later setInclude on
                        // the same list skips it.
                        mIncludeContainer.removeView(rView);
                        member.getPerson().setDelete(true);
                        member.setDelete(true);
                    }

                    @Override
                    public void requestResponseSwitchChanged(int i, boolean value) {
                        // The switch state is written straight onto the shared recipient object.
                        member.setResponseRequested(value);
                    }
                });
                mIncludeContainer.addView(rView);
                entities.add(member.getPerson());
            }
        }
        // Only the non-deleted people go to the decorator, matching the chips shown.
        mEntityChooserDecorator.bind(entities);
    }
}

    public void setNotationId(int mId) {
        this.mNotationId = mId;
    }

    public DiscussionReplyView(Context context) {
        this(context, null);
    }

    public DiscussionReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The defStyle argument is dropped. This delegates to the two-argument constructor, which runs
     * init.
     */
    public DiscussionReplyView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor, or without a context, nothing is inflated and every child-view
        // field stays null, so the setters that touch those views need a runtime instance.
        if (null != context && !isInEditMode()) {
            int defaultMargin = ViewHelper.dpToPixels(context, 2);
            String title = "Reply to Discussion";
            int mBackgroundColor = context.getResources().getColor(R.color.gray_primary_bg);
            int mTitleColor = context.getResources().getColor(R.color.dimgray_darker);
            boolean isCancelIncluded = false;
            if (null != attrs) {
                // From the DiscussionReplyView styleable, index 0 is the title, 1 the background
                // color, 2 and 3 are read as horizontal and vertical margins, 4 is the title color
                // and 5 says whether cancel is shown. Unset entries keep the defaults above.
                TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiscussionReplyView, 0, 0);
                if (null != a) {

                    try {

                        mBackgroundColor = a.getColor(1, mBackgroundColor);
                        if (a.hasValue(0)) title = a.getString(0);
                        int marginVertical = a.getDimensionPixelSize(3, defaultMargin);
                        int marginHorizontal = a.getDimensionPixelSize(2, defaultMargin);
                        isCancelIncluded = a.getBoolean(5, false);
                        mTitleColor = a.getColor(4, mTitleColor);

                    } finally {
                        // recycle sits in finally so it runs even if reading an attribute throws.
                        a.recycle();
                    }
                }
            }
            this.setBackgroundColor(mBackgroundColor);
            // Inflating with attachToRoot true adds the layout's children directly to this
            // LinearLayout, which the findViewById calls below rely on.
            LayoutInflater.from(context).inflate(R.layout.post_reply_box, this, true);
            this.setOrientation(LinearLayout.VERTICAL);

            mTitle = (TextView) findViewById(R.id.title);
            mTitle.setText(title);
            mTitle.setTextColor(mTitleColor);

            mReplyBody = (TextView) findViewById(R.id.body);
            mReplyBody.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // The body TextView itself is handed to the listener.
                        mListener.onBodyClicked(mReplyBody);
                    }
                }
            });

            mReplyButton = (FrameLayout) findViewById(R.id.reply);
            mReplyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onReplyClicked();
                    }
                }
            });


            mCancelButton = (TextView) findViewById(R.id.cancel);
            // The styleable flag sets only the initial visibility; setCancelIncluded can change it
            // later.
            if (isCancelIncluded) {
                mCancelButton.setVisibility(VISIBLE);
            } else {
                mCancelButton.setVisibility(GONE);
            }
            mCancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onCancelClicked();
                    }
                }
            });

            mIncludeContainer = (LinearLayout) findViewById(R.id.include_container);
            mAddRemovable = (TextView) findViewById(R.id.add_removable);
        }

    }

    public void setupEntityChooser(int requestCode, Fragment fragment) {
        mEntityChooserDecorator = new EntityChooserDecorator(mAddRemovable, EntityChooserDecorator.Type.EMPLOYEE, requestCode, fragment);
    }

    public void setCancelIncluded(boolean isCancelIncluded) {
        if (isCancelIncluded) {
            mCancelButton.setVisibility(VISIBLE);
        } else {
            mCancelButton.setVisibility(GONE);
        }
    }

    public void setClickListener(ClickListener listener) {
        mListener = listener;
    }

    public interface ClickListener {
        void onBodyClicked(TextView replyBodyView);

        void onReplyClicked();

        void onCancelClicked();

    }

    /**
     * Replaces all chips with ones for the picked entities and returns one new recipient per
     * entity, deleted or not; the constructor's first argument is always 1 here. Chips skip
     * logically deleted people but keep their index as id: for [A, B(deleted), C], three
     * recipients are returned and chips 0 and 2 are shown. The chip handlers change the returned
     * objects, so later removals and response-switch changes show up in the list the caller holds.
     */
    public ArrayList<NotationRecipient> updateIncludes(ArrayList<Entity> entities) {
        mIncludeContainer.removeAllViews();
        final ArrayList<NotationRecipient> notationRecipients = new ArrayList<>();
        //when picking include employees convert them into a NotationRecipient object
        if (entities != null && entities.size() > 0) {
            for (int i = 0; i < entities.size(); i++) {
                NotationRecipient notationRecipient = new NotationRecipient(1, entities.get(i));

                //carry over the entity's logical delete flag to the recipient
                notationRecipient.setDelete(entities.get(i).isDelete());
                notationRecipients.add(notationRecipient);
            }
        }
        for (int i = 0; i < notationRecipients.size(); i++) {
            final NotationRecipient member = notationRecipients.get(i);
            if (!member.getPerson().isDelete()) {//only include entitys that are not logically deleted
                final IncludeEntityRemovableView rView = new IncludeEntityRemovableView(getContext(), i, member.getPerson().getName(), false);
                rView.setRemovableItemViewListener(new IncludeEntityRemovableView.RemovableItemViewListener() {
                    @Override
                    public void removeIconClicked(int viewId) {
                        mIncludeContainer.removeView(rView);
                        member.getPerson().setDelete(true);
                        member.setDelete(true);
                    }

                    @Override
                    public void requestResponseSwitchChanged(int i, boolean value) {
                        member.setResponseRequested(value);
                    }
                });
                mIncludeContainer.addView(rView);
            }
        }
        // Unlike setInclude, the full entity list goes to the decorator, deleted entries included.
        // A null or empty list still reaches bind.
        mEntityChooserDecorator.bind(entities);

        return notationRecipients;
    }

}
