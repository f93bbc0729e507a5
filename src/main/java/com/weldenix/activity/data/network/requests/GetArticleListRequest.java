/*
 * Fetches the articles under one parent id and exposes a per-parent cache key. Its interface
 * lifetime is -1, and a fifteen-minute lifetime is offered separately.
 */
package com.weldenix.activity.data.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.ArticlesRequestHolder;

public class GetArticleListRequest extends RetrofitSpiceRequest<Article.Results, WeldenixApiInterface> implements CachedRequest{
    /**
     * Holds the parent id from the constructor for both the service call and the cache key.
     */
    private ArticlesRequestHolder request;

    public GetArticleListRequest(int articleParentID) {
        super(Article.Results.class, WeldenixApiInterface.class);
        request = new ArticlesRequestHolder(articleParentID);
    }

    @Override
    public Article.Results loadDataFromNetwork() throws Exception {
        return getService().getArticles(request);
    }

    @Override
    public String getCacheKey() {
        // One entry per parent; a holder reporting parent 7 gives "articles-7".
        return "articles-" + request.getArticleParentId();
    }

    @Override
    public long getCacheDuration() {
        // -1 is not a millisecond span; what it means is decided by the code that reads
        // getCacheDuration.
        return -1L;
    }

    /**
     * 900000 ms is 15 × 60 × 1000, reachable only through this concrete type, not the interface.
     */
    public long getShorterCacheDuration() {
        // fifteen minutes
        return 900000L;
    }
}
