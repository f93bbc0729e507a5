/*
 * Shows one knowledge-base article as a card above a two-page pager, details and discussions. When
 * no article is held, or the reload flag is set, onStart fetches the article by mId through
 * spiceManager. The listener then stores the result and builds the card and pager; otherwise the
 * card and pager are rebuilt from the article already held. getItem hands each page the fetched
 * article, so the pager must not be built before mArticle is set. A failed fetch shows a network
 * dialog when there is no connection, and otherwise sends the user back to the article list.
 */
package com.weldenix.activity.controllers.kb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.ArticleCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.network.requests.ArticleRequest;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

public class ViewArticleFragment extends BaseModuleViewFragment {

    private static final String TAG = ViewArticleFragment.class.getSimpleName();
    public static final int REQUEST_EDIT = 1;
    public static final int VIEW_PAGER_DETAILS = 0;
    public static final int VIEW_PAGER_DISCUSSIONS = 1;

    private Article mArticle;
    private ArticleCardInflater mCardInflater;
    private int mOriginalHeadingHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarkReadRequestType = MarkRequestType.ARTICLE;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.kb_darker);
    }

    /**
     * Callers should create the fragment through this factory so the article id travels in the
     * arguments Bundle, which the framework keeps when it recreates the fragment.
     */
    public static ViewArticleFragment newInstance(int articleId) {
        ViewArticleFragment f = new ViewArticleFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", articleId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void getViewPagerTitle() {
        // The title order must match the page indexes below: details at 0 and discussions at 1.
        CONTENT = new String[]{
                getResources().getString(R.string.details), getResources().getString(R.string.discussions),
        };
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_article_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.kb;
    }

    @Override
    public int getColorResId() {
        return R.color.kb_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_kb;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new ArticlesFragment();
    }

    @Override
    protected int getNavDrawerPosition() {
        return 11;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh fetch happens on the first start or when a reload was requested; the flag is
        // cleared first so that a later start does not fetch again.
        if (mArticle == null || mShouldReload) {
            mShouldReload = false;
            performRequests();
        } else {
            // The article is already held, so the card and pager are rebuilt from it without a
            // network call.
            initCardAndPager();
        }
    }

    private void performRequests() {
        resetView();
        ArticleRequest request = new ArticleRequest(mId);
        spiceManager.execute(request, new ArticleRequestListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.edit:
                Intent i = new Intent(getActivity(), ArticleAddEditActivity.class);
                i.putExtra("primary_key", mId);
                startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                break;
            case R.id.add:
                // Any dialog still registered under the "dialog" tag is removed in the same
                // transaction, so only one grid dialog is open at a time. addToBackStack lets Back
                // dismiss it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                GridViewDialogFragment.newInstance().show(ft, "dialog");
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public Fragment getItem(int i) {
        final Fragment fragment;

        switch (i) {
            case VIEW_PAGER_DETAILS:
                fragment = new ViewArticleDetailsFragment();
                break;
            case VIEW_PAGER_DISCUSSIONS:
                fragment = new ViewArticleDiscussionsFragment();
                break;
            // An index other than 0 or 1 falls back to the details page.
            default:
                fragment = new ViewArticleDetailsFragment();
                break;
        }

        // Zero means the heading height has not been captured yet, so it is read only when the
        // first page is created.
        if (mOriginalHeadingHeight == 0) {
            mOriginalHeadingHeight = getHeadingHeight();
        }

        Bundle args = new Bundle();
        // Every page receives the same article and its own pager index, which it can later report
        // back for scroll syncing.
        args.putParcelable("args-kb", mArticle);
        args.putInt("viewpager-index", i);
        fragment.setArguments(args);

        // Creating the discussions page expands the card to its full content. This has no effect
        // before initCard has run.
        if (mCardInflater != null && i == VIEW_PAGER_DISCUSSIONS) {
            mCardInflater.showFullContent();
        }

        return fragment;
    }

    @Override
    public void adjustScroll(int scrollHeight) {
    }

    private ArticleCardInflater initCard() {
        ArticleCardInflater cardInflater = new ArticleCardInflater(true, spiceManager);
        cardInflater.initView(mArticle, mCardView, getActivity());
        return cardInflater;
    }

    private void initCardAndPager() {
        mCardInflater = initCard();
        initPager();
    }

    private class ArticleRequestListener extends BasePendingRequestListener<Article> {
        public ArticleRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Only a lost connection keeps the user on this screen with a dialog; every other
            // error leaves it for the article list.
            if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
                DialogUtil.showNetworkErrorDialog(networkError, getActivity());
            } else {
                notifyAndRedirectToListFragment(getActivity(), new ArticlesFragment());
            }
        }

        @Override
        public void onRequestSuccess(Article article) {
            // The article is stored before the card and pager are built, because getItem reads
            // mArticle.
            mArticle = article;
            initCardAndPager();
        }
    }
}
