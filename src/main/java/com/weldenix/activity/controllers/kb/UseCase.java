package com.weldenix.activity.controllers.kb;

import com.weldenix.activity.models.Article;

import java.util.List;

/**
 * This class represents an execution unit for different use cases (eg: loading articles).
 */
public class UseCase {

    /**
     * Subscribers will be notified when the use case is performed.
     */
    public interface UseCaseListener {
        /**
         * Method invoked when the we have a {@link List} collection of articles.
         *
         * @param articles list of articles
         */
        void onNext(List<Article> articles);

        /**
         * Method invoked when the {@link UseCase} has finished his execution.
         */
        void onCompleted();

        /**
         * Method invoked when there's an error.
         *
         * @param e the error that occurred
         */
        void onError(Throwable e);
    }
}
