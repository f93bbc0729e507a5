/*
 * Pairs an Article, serialized under the key "a", with the id of its parent, which goes under the
 * field name parentId.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.models.Article;

public class SetArticleRequestHolder {

    @SerializedName("a")
    Article article;
    int parentId;

    public SetArticleRequestHolder(Article article, int parentId) {
        this.article = article;
        this.parentId = parentId;
    }
}
