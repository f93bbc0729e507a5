/*
 * Shows the knowledge-base article tree in a RecyclerView and connects it to an
 * ArticleListPresenter. The presenter is created in onCreate, given this view in onActivityCreated
 * and then asked to load. It answers through the ArticleListView callbacks for rendering, expand,
 * collapse, opening an article, loading and retry. renderArticleList builds the ArticlesAdapter on
 * the first result and swaps in the list afterwards, and row clicks go from the adapter's listener
 * to the presenter, which calls expand or collapse back here.
 */
package com.weldenix.activity.controllers.kb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseModuleListFragment;

import java.util.Collection;

public class ArticlesFragment extends BaseModuleListFragment implements ArticleListView {

    private ArticleListPresenter articleListPresenter;

    private RecyclerView rvArticles;
    private RelativeLayout rlProgress;
    private RelativeLayout rlRetry;
    private Button btRetry;

    private ArticlesAdapter articlesAdapter;
    private ArticlesLayoutManager articlesLayoutManager;

    /**
     * Both callbacks do nothing when there is no presenter; item clicks with a null article are
     * dropped too.
     */
    private ArticlesAdapter.OnItemClickListener onItemClickListener = new ArticlesAdapter.OnItemClickListener() {

        @Override
        public void onArticleItemClicked(ArticleModel articleModel) {
            if (articleListPresenter != null && articleModel != null) {
                articleListPresenter.onArticleClicked(articleModel);
            }
        }

        @Override
        public void onExpandCollapseClicked(boolean expandState, ArticleModel articleModel) {
            if (articleListPresenter != null) {
                articleListPresenter.onExpandCollapseClicked(expandState, articleModel);
            }
        }

    };

    public ArticlesFragment() {
    }

    @Override
    protected int getTitleResId() {
        return R.string.kb;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_kb;
    }

    @Override
    protected int getColorResId() {
        return R.color.kb_primary;
    }

    @Override
    protected void refreshDataViewSwipe() {
    }

    @Override
    protected void initUI() {
        setStatusBarColor(R.color.kb_darker);
    }

    @Override
    protected int getNavDrawerPosition() {
        return 11;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter has no view yet; initialize attaches one in onActivityCreated, which must
        // happen before loadArticleList.
        articleListPresenter = new ArticleListPresenter(new GetArticleListUseCase(), new ArticleModelDataMapper());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_list_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.add:
                // Adding passes 0 as the primary_key extra, and the result comes back under
                // REQUEST_EDIT_ITEM.
                launchAddEditActivity(0);
                handled = true;
                break;
        }
        // Any item other than add falls through to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    private void launchAddEditActivity(int id) {
        Intent intent = new Intent(getActivity(), ArticleAddEditActivity.class);
        intent.putExtra("primary_key", id);
        startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_article_list, container, false);
        rvArticles = (RecyclerView) fragmentView.findViewById(R.id.rv_articles);
        rlProgress = (RelativeLayout) fragmentView.findViewById(R.id.rl_progress);
        rlRetry = (RelativeLayout) fragmentView.findViewById(R.id.rl_retry);
        btRetry = (Button) fragmentView.findViewById(R.id.bt_retry);
        // Retry repeats the whole load through the presenter's initialize.
        btRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadArticleList();
            }
        });

        // Only the layout manager is set here; the adapter is attached once the first list is
        // rendered.
        setupUI();

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
        loadArticleList();
        // Cleared after the first load, so onStart, which follows onActivityCreated, does not load
        // the same list a second time.
        mShouldReload = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A saved add or edit (see BaseModuleListFragment.onActivityResult) reloads the list, as
        // in the other module lists.
        if (mShouldReload) {
            mShouldReload = false;
            loadArticleList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        articleListPresenter.resume();

        // Every resume drops all expand counts, so the row count falls back to the top-level
        // articles. The adapter is notified so the list rebinds at once.
        if (articlesAdapter != null) {
            articlesAdapter.reset();
            articlesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        articleListPresenter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        articleListPresenter.destroy();
    }

    private void initialize() {
        this.articleListPresenter.setView(this);
    }

    private void setupUI() {
        articlesLayoutManager = new ArticlesLayoutManager(getActivity());
        rvArticles.setLayoutManager(articlesLayoutManager);
    }

    private void loadArticleList() {
        this.articleListPresenter.initialize();
    }

    @Override
    public void renderArticleList(Collection<ArticleModel> articleModelCollection) {
        // A null result is ignored, and the previous list and adapter stay in place.
        if (articleModelCollection != null) {
            // The adapter is created once and afterwards only given the new list, which keeps its
            // expand counts; setAdapter still runs on every render.
            if (articlesAdapter == null) {
                articlesAdapter = new ArticlesAdapter(getActivity(), articleModelCollection);
            } else {
                articlesAdapter.setArticlesCollection(articleModelCollection);
            }
            articlesAdapter.setOnItemClickListener(onItemClickListener);
            rvArticles.setAdapter(articlesAdapter);
        }
    }

    @Override
    public void viewArticle(ArticleModel articleModel) {
        Fragment fragment = ViewArticleFragment.newInstance(articleModel.getArticleId());
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Replaces the list in content_frame and adds the transaction to the back stack, so Back
        // returns to the list.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void collapse(ArticleModel articleModel) {
        // Delegates to the adapter, which updates its expand counts and notifies the list itself.
        articlesAdapter.collapse(articleModel);
    }

    @Override
    public void expand(ArticleModel articleModel) {
        articlesAdapter.expand(articleModel);
    }

    @Override
    public void showLoading() {
        this.rlProgress.setVisibility(View.VISIBLE);
        // Besides the overlay, the activity's progress bar is switched to indeterminate mode;
        // hideLoading turns that off again.
        getActivity().setProgressBarIndeterminate(true);
    }

    @Override
    public void hideLoading() {
        this.rlProgress.setVisibility(View.GONE);
        getActivity().setProgressBarIndeterminate(false);
    }

    @Override
    public void showRetry() {
        this.rlRetry.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRetry() {
        this.rlRetry.setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is also the context the adapter is built with.
        return getActivity();
    }

    @Override
    public SpiceManager getSpiceManager() {
        // Exposes the SpiceManager inherited from the base class through the view interface.
        return spiceManager;
    }

}
