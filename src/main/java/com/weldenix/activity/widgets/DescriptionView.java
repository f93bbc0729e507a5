/*
 * Shows a description that starts in the condensed state as plain text and expands in place to
 * HTML with images and list handling. Either bind stores the HTML and plain forms and hides the
 * whole view when there is nothing to show. The Boolean tag on mMoreHide carries the shared state,
 * true while condensed and false while expanded; clicks on the text expand, clicks on mMoreHide
 * toggle, and both report to a DescriptionToggledListener. A SpiceManager for image loading comes
 * from a SpicedController context or from setSpiceManager.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.SpicedController;
import com.weldenix.activity.presentation.events.DescriptionToggledListener;
import com.weldenix.activity.presentation.presenters.ListTagsHandler;
import com.weldenix.activity.util.URLImageParser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DescriptionView extends FrameLayout {
    private static final String TAG = DescriptionView.class.getSimpleName();

    private TextView mDescription;
    private TextView mMoreHide;
    private String html;
    private String plain;

    private SpiceManager mSpiceManager;
    private DescriptionToggledListener mListener;

    public DescriptionView(Context context) {
        super(context);
        init();
    }

    public DescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DescriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (getContext() instanceof SpicedController) {
            // Other contexts leave the manager null until setSpiceManager is called.
            mSpiceManager = ((SpicedController) getContext()).getSpiceManager();
        }

        LayoutInflater.from(getContext()).inflate(R.layout.description_view, this);

        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setOnClickListener(new DescriptionClickListener());
        mMoreHide = (TextView) findViewById(R.id.more_hide_text);
        // true marks the condensed state; every click handler reads this tag to choose what to do.
        mMoreHide.setTag(true);
        mMoreHide.setOnClickListener(new MoreHideToggleListener());
    }

    public void bind(String html, String plain) {
        // Visibility follows plain only, so a description with HTML but empty plain text stays
        // hidden.
        if (TextUtils.isEmpty(plain)) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            mDescription.setText(plain);
        }
        this.html = html;
        this.plain = plain;
    }

    public void bind(String html) {
        if (TextUtils.isEmpty(html)) {
            setVisibility(GONE);
            this.html = "";
            this.plain = "";
        } else {
            this.html = html;
            // Plain text is derived by Jsoup, e.g. "<p>Hi <b>you</b></p>" gives "Hi you".
            Document doc = Jsoup.parse(html);
            this.plain = doc.text();
            setVisibility(VISIBLE);
        }

        // In both cases the text view shows plain, an empty string when the HTML was empty.
        mDescription.setText(this.plain);
    }

    public void setDescriptionToggledListener(DescriptionToggledListener listener) {
        mListener = listener;
    }

    protected void showMoreContent(TextView description, TextView moreHide, String descriptionHtml) {
        // setCompoundDrawables draws nothing without bounds, so they are set to the icon's
        // intrinsic size.
        Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_hide);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        moreHide.setCompoundDrawables(null, null, icon, null);
        moreHide.setText(getContext().getResources().getString(R.string.hide));

        URLImageParser imageParser = new URLImageParser(description, getContext(), mSpiceManager);

        // Empty HTML keeps whatever text is already shown; the view still expands.
        if (!TextUtils.isEmpty(descriptionHtml)) {
            Spanned spanned = Html.fromHtml(descriptionHtml, imageParser, new ListTagsHandler());
            description.setText(spanned);
        }

        // Lifts the line cap and ellipsis and makes the text scrollable inside its own bounds.
        description.setMaxLines(Integer.MAX_VALUE);
        description.setEllipsize(null);
        description.setVerticalScrollBarEnabled(true);
        description.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Follows the same steps as showMoreContent; showFullContent calls it to expand without a
     * click or a listener call.
     */
    protected void showMoreContentFull(TextView description, TextView moreHide, String descriptionHtml) {
        Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_hide);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        moreHide.setCompoundDrawables(null, null, icon, null);
        moreHide.setText(getContext().getResources().getString(R.string.hide));

        URLImageParser imageParser = new URLImageParser(description, getContext(), mSpiceManager);

        if (!TextUtils.isEmpty(descriptionHtml)) {
            Spanned spanned = Html.fromHtml(descriptionHtml, imageParser, new ListTagsHandler());
            description.setText(spanned);
        }

        description.setMaxLines(Integer.MAX_VALUE);
        description.setEllipsize(null);
        description.setVerticalScrollBarEnabled(true);
        description.setMovementMethod(new ScrollingMovementMethod());
    }

    public void setSpiceManager(SpiceManager spiceManager) {
        mSpiceManager = spiceManager;
    }

    /**
     * false does nothing; it never condenses the text.
     */
    public void showFullContent(boolean flag) {
        if(flag)
            showFullContent();
    }

    private void showFullContent() {
        showMoreContentFull(mDescription, mMoreHide, html);
        // Tag set to false so the next click on mMoreHide condenses.
        mMoreHide.setTag(false);
    }
    private class DescriptionClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Boolean isHidden = (Boolean) mMoreHide.getTag();

            // When already expanded, a click only notifies the listener.
            if (isHidden) {
                showMoreContent(mDescription, mMoreHide, html);
                mMoreHide.setTag(false);
            }
            if (mListener != null) mListener.onToggle();
        }
    }

    /**
     * If the full text is shown, the click condenses it back to two lines of plain text and resets the
     * description's click listener so a click on the text expands it again. If the text is condensed, the
     * full HTML description with images is shown and "Hide" is set on mMoreHide. The tag is then flipped.
     */
    private class MoreHideToggleListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Boolean isHidden = (Boolean) mMoreHide.getTag();
            if (isHidden) {
                // The tag is flipped at the end of onClick for both branches.
                showMoreContent(mDescription, mMoreHide, html);
            } else {
                Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_more);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                mMoreHide.setCompoundDrawables(null, null, icon, null);
                mMoreHide.setText("");

                // Goes back to the stored plain text, dropping the spans and images of the
                // expanded view.
                mDescription.setText(plain);
                mDescription.setVisibility(View.VISIBLE);

                mDescription.setMaxLines(2);
                mDescription.setEllipsize(TextUtils.TruncateAt.END);
                mDescription.setVerticalScrollBarEnabled(false);
                mDescription.setMovementMethod(null);
                // This replacement listener expands but, unlike DescriptionClickListener, does not
                // notify mListener.
                mDescription.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean isHidden = (Boolean) mMoreHide.getTag();

                        if (isHidden) {
                            showMoreContent(mDescription, mMoreHide, html);
                            mMoreHide.setTag(false);
                        }
                    }
                });
            }

            mMoreHide.setTag(!isHidden);
            if (mListener != null) mListener.onToggle();
        }
    }
}
