/*
 * Tree node for the article list display: each ArticleModel holds its child models and an expanded
 * flag. getChildAt maps a flat list position to the node shown there by walking only the expanded
 * branches. During that walk, find also records each visited child's parent, its index among its
 * siblings and its sibling count, which getParent, getNthChild and isLastChild report afterwards.
 * The level comes from ArticleModelDataMapper when the tree is built.
 */
package com.weldenix.activity.controllers.kb;

import java.util.ArrayList;
import java.util.List;

public class ArticleModel {

    private int articleId;
    private String title;
    private boolean isPublic;
    private List<ArticleModel> articles;

    // tree display state
    private boolean isExpanded;
    /**
     * Only find sets these fields, so they keep their defaults until the node has been walked
     * through getChildAt.
     */
    private ArticleModel parent;
    private int level;
    private int nthChild;
    private int siblingCount;

    public ArticleModel(int articleId, String title, boolean isPublic) {
        this.articleId = articleId;
        this.title = title;
        this.isPublic = isPublic;
        this.articles = new ArrayList<ArticleModel>();

        isExpanded = false;
    }

    public int getArticleId() {
        return this.articleId;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isPublic() {
        return this.isPublic;
    }

    public void addArticle(ArticleModel article) {
        this.articles.add(article);
    }

    public boolean isExpandable() {
        return this.articles.size() > 0;
    }

    public void addArticles(List<ArticleModel> articles) {
        this.articles.addAll(articles);
    }

    /**
     * Counts direct children only, not deeper descendants.
     */
    public Integer getChildrenCount() {
        return this.articles.size();
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    /**
     * Counts this node plus its descendants, descending only into expanded nodes when asked to.
     */
    public int getFamilyCount(boolean onlyExpanded) {
        // Example with onlyExpanded true: an expanded node with two collapsed children gives 3,
        // and a collapsed node gives 1 whatever it holds.
        return countChildren(this, onlyExpanded);
    }

    public int countChildren(ArticleModel item, boolean onlyExpanded) {
        int count = 1;
        if (onlyExpanded && item.isExpanded) {
            for (ArticleModel a : item.articles) {
                count += countChildren(a, onlyExpanded);
            }
        }

        return count;
    }

    /**
     * Used to find the child for the listView
     */
    private ArticleModel find(ArticleModel item, int index, int counter) {
        if (counter == index) {
            return item;
        }

        if (item.isExpanded) {

            ArticleModel prev = null;
            for (int i = 0; i < item.articles.size(); i++) {
                ArticleModel a = item.articles.get(i);

                a.setParent(item);
                a.setNthChild(i);
                a.setSiblingCount(item.articles.size());

                if (prev != null) {
                    // Skips past the previous sibling and its visible descendants, which are
                    // counted from their current expanded state.
                    counter += prev.getFamilyCount(true);
                } else {
                    counter += 1;
                }

                ArticleModel article = find(a, index, counter);
                prev = a; // set previous


                if (article == null) {
                    // The target position was reached or passed without a match, and later
                    // siblings lie further down, so the search ends here.
                    if (counter >= index) {
                        break;
                    }
                } else {
                    return article; // found child
                }

            }

        }

        return null;
    }

    /**
     * Used to get a child from a parent... used by the listView
     */
    public ArticleModel getChildAt(int index) {
        // Starting at -1 makes the receiver itself position -1, so index 0 is its first child; a
        // collapsed receiver gives null for every index except -1.
        return find(this, index, -1);
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public ArticleModel getParent() {
        return parent;
    }


    public void setParent(ArticleModel parent) {
        this.parent = parent;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public int getNthChild() {
        return nthChild;
    }

    public void setNthChild(int nthChild) {
        this.nthChild = nthChild;
    }

    public boolean isLastChild() {
        // Before find sets nthChild and siblingCount, both are 0, so this returns false.
        return (siblingCount-1) == nthChild;
    }

    public void setSiblingCount(int siblingCount) {
        this.siblingCount = siblingCount;
    }
}
