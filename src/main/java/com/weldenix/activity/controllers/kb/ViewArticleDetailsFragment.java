/*
 * Shows an article's details tab: portal access type, last editor and last-modified date, each
 * shown only when the article has a value for it. onCreateView inflates the layout and puts the
 * base class's placeholder view first in the content column. onViewCreated then fills the fields
 * from the inherited mArticle. Scrolling is reported to the inherited mScrollTabHolder along with
 * this page's index, through a listener added in initUI and removed in onDestroyView.
 */
package com.weldenix.activity.controllers.kb;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.EntityLinkView;

public class ViewArticleDetailsFragment extends ViewArticleDetailsBaseFragment {
    private static final String TAG = ViewArticleDetailsFragment.class.getSimpleName();

    private EntityLinkView mContactName;
    private TextView mCustomerPortalAccessValue;
    private TextView mLastUpdateDate;

    private ScrollView mScrollView;
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.article_view_details, container, false);

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
        View placeHolderView = getPlaceHolderView();

        // Index 0 places the placeholder above all other content.
        content.addView(placeHolderView, 0);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removal is tried only on a live observer, since calling a dead ViewTreeObserver throws
        // IllegalStateException; the field is cleared either way.
        if (mScrollView != null && mScrollChangedListener != null) {
            ViewTreeObserver observer = mScrollView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(mScrollChangedListener);
            }
        }
        mScrollChangedListener = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    private void initUI(View view) {
        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);
        mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mScrollTabHolder != null) {
                    // Only the vertical scroll offset is passed, with null and zeros for the other
                    // values; nothing is reported when there is no scroll tab holder.
                    mScrollTabHolder.onScroll(null, mScrollView.getScrollY(), 0, 0, getViewPagerIndex());
                }
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

        mCustomerPortalAccessValue = (TextView) view.findViewById(R.id.customer_portal_access);
        if (!TextUtils.isEmpty(mArticle.getCPAccessType())) {
            mCustomerPortalAccessValue.setText(mArticle.getCPAccessType());
            mCustomerPortalAccessValue.setVisibility(View.VISIBLE);
        }

        mContactName = (EntityLinkView) view.findViewById(R.id.contact_name);
        mContactName.setDisplayType(EntityLinkView.DisplayType.AvatarAndName);

        // An article id of 0 keeps the editor hidden, whatever the last-modifier value.
        if (mArticle.getArticleID() != 0) {
            Entity owner = new Entity(mArticle.getLastModifiedBy());
            mContactName.bind(owner, spiceManager);
            mContactName.setVisibility(View.VISIBLE);
        }

        mLastUpdateDate = (TextView) view.findViewById(R.id.last_update_date);
        if (!TextUtils.isEmpty(mArticle.getDateLastModified())) {
            // The UTC date string is formatted with the weekday date format.
            mLastUpdateDate.setText(DateTimeUtils2.formatDateTimeFromUtcString(getActivity(), mArticle.getDateLastModified(), DateTimeUtils2.FORMAT_DATE_WEEKDAY));
            mLastUpdateDate.setVisibility(View.VISIBLE);
        }
    
    }

}
