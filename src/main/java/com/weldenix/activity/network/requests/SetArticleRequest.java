/*
 * Sends an article to the service's setArticle call and returns the article the service replies
 * with.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetArticleRequestHolder;

public class SetArticleRequest extends RetrofitSpiceRequest<Article, WeldenixApiInterface> {
	
	private Article article;

	public SetArticleRequest(Article article) {
		super(Article.class, WeldenixApiInterface.class);	
		this.article=article;
		
	}

	@Override
	public Article loadDataFromNetwork() throws Exception {
		// The parent ID is read from the article and passed alongside it, so the article must not
		// be null.
		return getService().setArticle(new SetArticleRequestHolder(article, article.getParentId()));
	}

}
