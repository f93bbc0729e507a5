/*
 * Adds, edits or deletes a knowledge base article. onCreate takes any article passed in the
 * intent. setupDataAndInitializeUI then either starts a new article, fetches the article by mId,
 * or keeps the passed one, and in every case loads the full article list. The list response is
 * flattened into mArticleList with a hierarchy level on each entry, and prepareUI is called when
 * loading ends. Save and delete both send the whole article through SetArticleRequest, and a
 * delete only sets a flag on the article first.
 */
package com.weldenix.activity.controllers.kb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.SimpleModuleAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.GetArticleListRequest;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.network.requests.ArticleRequest;
import com.weldenix.activity.network.requests.SetArticleRequest;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public class ArticleAddEditActivity extends SimpleModuleAddEditActivity {

    private static final String TAG = ArticleAddEditActivity.class.getSimpleName();

    /**
     * Created only by performRequests and never cleared, so once set, every later list response
     * counts it down rather than calling prepareUI.
     */
    private CountDownLatch latch;

    private Article mArticle;
    private ArrayList<Article> mArticleList;

    /**
     * Only the two branches with no passed article assign this. When an article arrives through
     * the intent it keeps the field default false, so the delete item stays in the menu.
     */
    private boolean flagNew;

    @Override
    protected int getTitleResId() {
        return R.string.kb_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.kb_add;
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
    protected void setupDataAndInitializeUI() {
        if (mArticle == null) {
            if (mId == 0) { // Adding a new article
                mArticle = new Article();
                // The new article records mEntityId as its last modifier before it is ever saved.
                mArticle.setLastModifiedBy(mEntityId);

                flagNew = true;

                // We need to fill the knowledge base article list, so let's load it.
                GetArticleListRequest articleListRequest = new GetArticleListRequest(0);
                spiceManager.execute(articleListRequest, new ArticleListRequestListener());
            } else { // Editing an existing article
                performRequests();

                flagNew = false;
            }
        } else {
            // An article passed in the intent is used as it is; only the list of possible entries
            // is fetched.
            GetArticleListRequest articleListRequest = new GetArticleListRequest(0);
            spiceManager.execute(articleListRequest, new ArticleListRequestListener());
        }
    }

    private void performRequests() {
        // Count 1: the list listener counts down when the list arrives or fails, while the article
        // listener calls prepareUI on success.
        latch = new CountDownLatch(1);

        GetArticleListRequest articleListRequest = new GetArticleListRequest(0);
        spiceManager.execute(articleListRequest, new ArticleListRequestListener());

        ArticleRequest articleRequest = new ArticleRequest(mId, latch);
        spiceManager.execute(articleRequest, new ArticleRequestListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mArticle = intent.getParcelableExtra(Constants.PREFERENCE_TASK);
        mArticleList = new ArrayList<Article>();

        initUIComponents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_edit, menu);

        // Delete is removed for a new article and also recorded as hidden below, so it cannot be
        // shown later.
        if (flagNew) {
            menu.removeItem(R.id.delete);
        }

        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
        // Action items stay hidden while isLoading is true.
        mActionItemVisibilityController.setVisibility(!isLoading);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.save:
                // With no article loaded, Save does nothing and shows no message.
                if (mArticle != null) {
                    boolean isValid = validateForm();

                    if (isValid) {
                        saveToServer("Knowledge Base Article Saved");
                    } else {
                        Crouton.makeText(this, "Please fill in the required fields", Style.ALERT).show();
                    }
                }
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean validateForm() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (fragment != null) {
            // Focus is cleared from the current fragment before the title is read.
            clearWidgetFocus(fragment);
        }

        // A missing article counts as valid; otherwise the title must be non-empty.
        return (mArticle == null || !TextUtils.isEmpty(mArticle.getTitle()));
    }

    private class SetArticleRequestListener extends BasePendingRequestListener<Article> {

        private String mMessage;

        public SetArticleRequestListener(String message) {
            super(ArticleAddEditActivity.this);

            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Resets the delete flag set by handleConfirmDelete, so a failed delete leaves the
            // article unmarked and a later Save sends it as a normal update.
            mArticle.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Article event) {
            // Passes along whether this save was a delete, read from the article's flag after the
            // request finished.
            ArticleAddEditActivity.this.setServerSuccess(mMessage, mArticle.isDelete());
        }
    }

    private void saveToServer(String message) {
        // Runs before the request is built so the request carries the prepared article.
        mArticle.prepareForServerTransfer();

        // The progress dialog is kept in mProgressDialogFragment.
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);

        SetArticleRequest articleRequest = new SetArticleRequest(mArticle);
        spiceManager.execute(articleRequest, new SetArticleRequestListener(message));
    }

    private void initUIComponents() {
        ActionBar actionBar = getSupportActionBar();
        // mId 0 gives the add title; any other id gives the edit title.
        ViewHelper.configureActionBar(this, actionBar, getString(mId == 0 ? getTitleNewResId() : getTitleResId()));
    }

    @Override
    protected void initFragment() {
        mProgressBar.setVisibility(View.GONE);

        Bundle args = new Bundle();
        args.putParcelable(Constants.PREFERENCE_ARTICLE, mArticle);
        // The fragment receives the list object as it stands at this call, with the levels
        // assigned by addToList.
        args.putParcelableArrayList("article-list", mArticleList);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = new ArticleEditFragment();
        fragment.setArguments(args);
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    protected void handleConfirmDelete() {
        // A delete is a normal save with the delete flag set; SetArticleRequestListener clears the
        // flag again if the request fails.
        mArticle.setDelete(true);
        saveToServer("Knowledge Base Article deleted");
    }

    /**
     * Flattens the tree depth first, each entry getting its depth as its level. An entry whose id
     * equals mId is skipped together with everything under it. The second clause still admits an
     * entry whose id is 0 at level 0 when mId is 0. Example with mId 7: the root at level 0, its
     * children at level 1 and their children at level 2 are added, but article 7 and all its
     * descendants are left out.
     */
    private void addToList(Article article, int hierarchyLevel) {
        if (article.getArticleID() != mId || (mId == 0 && hierarchyLevel == 0)) {
            article.setLevel(hierarchyLevel);
            mArticleList.add(article);

            for (int i = 0; i < article.getChildArticles().size(); i++) {
                Article childArticle = article.getChildArticles().get(i);

                // Repeats the id check before recursing, so a matching child is never visited.
                if (childArticle.getArticleID() != mId) {
                    addToList(childArticle, hierarchyLevel + 1);
                }
            }
        }
    }

    private class ArticleRequestListener extends BasePendingRequestListener<Article> {

        public ArticleRequestListener() {
            super(ArticleAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Article article) {
            mArticle = article;

            ArticleAddEditActivity.this.prepareUI();
        }
    }

    private class ArticleListRequestListener extends BasePendingRequestListener<Article.Results> {

        public ArticleListRequestListener() {
            super(ArticleAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // When a latch exists, a list failure only counts it down: no error is reported and
            // mArticleList stays as it was.
            if (latch != null) {
                latch.countDown();
            } else {
                handleRequestFailure(networkError);
                // With no latch, prepareUI still runs after a failure, so the screen is built with
                // whatever list is already held.
                ArticleAddEditActivity.this.prepareUI();
            }
        }

        @Override
        public void onRequestSuccess(Article.Results articles) {
            // Clearing first keeps repeated list loads from adding the same entries twice.
            mArticleList.clear();

            // We need to add an unseen root entry where we can attach the top level articles
            Article articleRoot = new Article(0, getString(R.string.article_root_label), true);

            // A null or empty result still leaves the root entry in the list.
            if (articles != null && articles.size() > 0) {
                Iterator<Article> iterator = articles.iterator();
                while (iterator.hasNext()) {
                    articleRoot.addChildArticle(iterator.next());
                }
            }

            addToList(articleRoot, 0);

            // In the edit flow the article response calls prepareUI, so this branch only signals
            // the latch.
            if (latch != null) {
                latch.countDown();
            } else {
                ArticleAddEditActivity.this.prepareUI();
            }
        }
    }
}
