/*
 * Loads the article list with a RoboSpice request and reports the outcome to a
 * UseCase.UseCaseListener: a failure goes to onError, and a success calls onCompleted and then
 * onNext with the results.
 */
package com.weldenix.activity.controllers.kb;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.data.network.requests.GetArticleListRequest;
import com.weldenix.activity.models.Article;

/**
 * {@link UseCase} for retrieving a list of {@link com.weldenix.activity.models.Article}.
 */
public class GetArticleListUseCase {

    private UseCase.UseCaseListener mUseCaseListener;

    public GetArticleListUseCase() {
    }

    public void execute(UseCase.UseCaseListener useCaseListener, SpiceManager spiceManager) {
        // The listener lives in a field, so each call replaces it and late callbacks from an
        // earlier request reach the newest listener.
        this.mUseCaseListener = useCaseListener;
        final GetArticleListRequest request = new GetArticleListRequest(0);
        spiceManager.execute(request, new ArticleListRequestListener());
    }

    public void unsubscribe() {
    }

    private class ArticleListRequestListener implements RequestListener<Article.Results> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mUseCaseListener.onError(spiceException);
        }

        @Override
        public void onRequestSuccess(Article.Results results) {
            // onCompleted fires before onNext, so a listener must not treat it as the end of
            // delivery.
            mUseCaseListener.onCompleted();
            mUseCaseListener.onNext(results);
        }

    }
}
