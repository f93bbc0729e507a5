/*
 * Converts Article trees into ArticleModel trees for display. It copies the id, title and public
 * flag, and recurses into the child articles with the level raised by one.
 */
package com.weldenix.activity.controllers.kb;

import com.weldenix.activity.models.Article;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ArticleModelDataMapper {

    /**
     * A null article maps to null; children get level+1, and top-level articles start at 0 through
     * the collection overload.
     */
    public ArticleModel transform(Article article, int level) {

        ArticleModel articleModel = null;

        if (article == null) {
            return articleModel;
        }

        articleModel = new ArticleModel(
                article.getArticleID(),
                article.getTitle(),
                article.isPublic()
        );

        articleModel.setLevel(level);

        // transform all child articles too
        for (Article a : article.getChildArticles()) {
            articleModel.addArticle(transform(a, level+1));
        }

        return articleModel;
    }

    public Collection<ArticleModel> transform(Collection<Article> articleCollection) {

        Collection<ArticleModel> articleModelsCollection;

        if (articleCollection != null && !articleCollection.isEmpty()) {
            articleModelsCollection = new ArrayList<ArticleModel>();
            for (Article article : articleCollection) {
                articleModelsCollection.add(transform(article, 0));
            }
        } else {
            // Null or empty input gives the immutable empty list, so callers cannot add to the
            // result.
            articleModelsCollection = Collections.emptyList();
        }

        return articleModelsCollection;
    }
}
