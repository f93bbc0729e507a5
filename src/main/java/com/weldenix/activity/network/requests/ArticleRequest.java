/*
 * Loads one Article by integer id through the service's getArticle call. An optional
 * CountDownLatch, given only through the second constructor, holds the load back until the latch's
 * count reaches zero.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.network.WeldenixApiInterface;

import java.util.concurrent.CountDownLatch;

public class ArticleRequest extends RetrofitSpiceRequest<Article, WeldenixApiInterface>
{
   private int id;
   private CountDownLatch latch;

   public ArticleRequest(int id)
   {
      super(Article.class, WeldenixApiInterface.class);
      this.id = id;
   }

   public ArticleRequest(int id, CountDownLatch latch)
   {
      super(Article.class, WeldenixApiInterface.class);
      this.id = id;
      this.latch = latch;
   }

   @Override
   public Article loadDataFromNetwork() throws Exception
   {
      // await blocks the worker thread; if the thread is interrupted, the InterruptedException
      // leaves loadDataFromNetwork before any network call is made.
      if(latch != null)
         latch.await();

      return getService().getArticle(new GetArticleRequestHolder(id));
   }

   /**
    * Built fresh on every load to carry the id as the getArticle argument.
    */
   public class GetArticleRequestHolder
   {
      private int ArticleID;

      public GetArticleRequestHolder(int ArticleID)
      {
         this.ArticleID = ArticleID;
      }
   }
}
