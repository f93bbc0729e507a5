/*
 * Drives an article list screen. initialize hides the retry view, shows the loading view and runs
 * GetArticleListUseCase, with this presenter as listener and the view's SpiceManager. The use case
 * reports back through three callbacks: onNext maps the Articles to ArticleModels and renders
 * them, onError shows a message and the retry view, and onCompleted hides the loading view.
 * setView has to come before initialize and the click handlers, since they all call the view, and
 * destroy unsubscribes from the use case.
 */
package com.weldenix.activity.controllers.kb;

import com.weldenix.activity.models.Article;

import java.util.Collection;
import java.util.List;

public class ArticleListPresenter implements Presenter, UseCase.UseCaseListener {

    private ArticleListView articleListView;

    private final ArticleModelDataMapper articleModelDataMapper;
    private final GetArticleListUseCase getArticleListUseCase;

    public ArticleListPresenter(GetArticleListUseCase useCase, ArticleModelDataMapper mapper) {
        this.getArticleListUseCase = useCase;
        this.articleModelDataMapper = mapper;
    }

    public void setView(ArticleListView view) {
        this.articleListView = view;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
        // Unsubscribing here stops further onNext, onError or onCompleted calls from reaching a
        // view that is being torn down.
        this.getArticleListUseCase.unsubscribe();
    }

    /**
     * Initializes the presenter by starting to retrieve the article list.
     */
    public void initialize() {
        this.loadArticleList();
    }

    /**
     * Loads all articles.
     */
    private void loadArticleList() {
        this.hideViewRetry();
        this.showViewLoading();
        this.getArticleList();
    }

    public void onArticleClicked(ArticleModel userModel) {
        this.articleListView.viewArticle(userModel);
    }

    /**
     * isExpanded is the node's current state, so a click toggles it: an expanded node is collapsed
     * and a collapsed one is expanded.
     */
    public void onExpandCollapseClicked(boolean isExpanded, ArticleModel userModel) {
        if (isExpanded) {
            this.articleListView.collapse(userModel);
        } else {
            this.articleListView.expand(userModel);
        }
    }

    private void showViewLoading() {
        this.articleListView.showLoading();
    }

    private void hideViewLoading() {
        this.articleListView.hideLoading();
    }

    private void showViewRetry() {
        this.articleListView.showRetry();
    }

    private void hideViewRetry() {
        this.articleListView.hideRetry();
    }

    private void showErrorMessage(ErrorBundle errorBundle) {
        String errorMessage = ErrorMessageFactory.create(this.articleListView.getContext(),
                errorBundle.getException());
        this.articleListView.showError(errorMessage);
    }

    /**
     * Shows item articles in the UI.
     *
     * @param itemsCollection Collection of {@link Article} that will be shown.
     */
    private void showArticlesCollectionInView(Collection<Article> itemsCollection) {
        // Mapping happens on every onNext, and each call renders the given list in full rather
        // than merging it into what is already shown.
        final Collection<ArticleModel> articleModelsCollection = articleModelDataMapper.transform(itemsCollection);
        this.articleListView.renderArticleList(articleModelsCollection);
    }

    /**
     * Retrieves item articles from server and set it into the view.
     */
    private void getArticleList() {
        // The view supplies the SpiceManager on which the use case runs its requests.
        this.getArticleListUseCase.execute(this, this.articleListView.getSpiceManager());
    }

    @Override
    public void onCompleted() {
        hideViewLoading();
    }

    @Override
    public void onError (final Throwable e) {
        hideViewLoading();
        showErrorMessage(new ErrorBundle() {
            @Override
            public Exception getException() {
                // A Throwable that is not an Exception is wrapped, so ErrorMessageFactory always
                // receives an Exception.
                return e instanceof Exception ? (Exception) e : new Exception(e);
            }

            @Override
            public String getErrorMessage() {
                return e.getMessage();
            }
        });
        // Shown after the error message so that the user can start loadArticleList again, which
        // hides it first.
        showViewRetry();
    }

    @Override
    public void onNext (List<Article> items) {
        showArticlesCollectionInView(items);
    }
}
