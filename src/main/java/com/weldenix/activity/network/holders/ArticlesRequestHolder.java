/*
 * Carries a parent article id, kept under the capitalised field name ArticleID_Parent.
 */
package com.weldenix.activity.network.holders;

public class ArticlesRequestHolder
{
    private int ArticleID_Parent;

    public ArticlesRequestHolder(int articleParentId) {
        ArticleID_Parent = articleParentId;
    }

    public int getArticleParentId() {
        return ArticleID_Parent;
    }
}
