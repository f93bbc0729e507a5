package com.weldenix.activity.data.network;

import com.weldenix.activity.models.Article;
import com.weldenix.activity.widgets.Identifiable;

/**
 * Customer-portal access modes of an article; the id is the Article flag value. The first
 * constant is the default for an article whose flags match none.
 */
public enum EArticleAccess implements Identifiable {

    NOT_AVAILABLE(Article.FLAG_PUBLIC_ACCESS_BY_NONE, "Not available"),
    ALL_CUSTOMERS(Article.FLAG_PUBLIC_ACCESS, "Access for all customers"),
    CUSTOMER_IDS(Article.FLAG_PUBLIC_ACCESS_BY_IDS, "Access for these customers only"),
    CUSTOMER_TAGS(Article.FLAG_PUBLIC_ACCESS_BY_TAGS, "Access for customers with tag (s)");

    private final int id;
    private final String name;

    private EArticleAccess(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
