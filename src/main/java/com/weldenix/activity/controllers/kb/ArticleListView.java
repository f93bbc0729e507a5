package com.weldenix.activity.controllers.kb;

import com.octo.android.robospice.SpiceManager;

import java.util.Collection;

/**
 * The view side of ArticleListPresenter. It also provides the SpiceManager that the list use case
 * runs on.
 */
public interface ArticleListView extends LoadDataView {

    /**
     * Render an article list in the UI.
     *
     * @param articleModelCollection The collection of {@link ArticleModel} that will be shown.
     */
    void renderArticleList(Collection<ArticleModel>  articleModelCollection);

    /**
     * Expand an {@link ArticleModel} in the list
     *
     * @param articleModel The article that will be expanded.
     */
    void expand(ArticleModel articleModel);

    /**
     * Collapse an {@link ArticleModel} in the list.
     *
     * @param articleModel The article that will be collapsed.
     */
    void collapse(ArticleModel articleModel);

    /**
     * View a {@link ArticleModel} in the UI
     * @param articleModel The article that will be shown.
     */
    void viewArticle(ArticleModel articleModel);

    SpiceManager getSpiceManager();

}
