/*
 * Discussions tab for an article: it reads the article from its arguments and gives the base class
 * that article's id, returning 0 for the entry, entity and lead ids.
 */
package com.weldenix.activity.controllers.kb;

import android.os.Bundle;

import com.weldenix.activity.models.Article;

public class ViewArticleDiscussionsFragment extends ViewDiscussionsNotationBaseFragment {

    private static final String TAG = "ViewLeadDiscussionsFragment";

    Article mArticle;

    @Override
    protected int getEntryId() {
        return 0;
    }

    @Override
    protected int getEntityId() {
        return 0;
    }

    @Override
    protected int getLeadId() {
        return 0;
    }

    @Override
    protected int getArticleId() {
        return mArticle.getArticleID();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Read before super.onCreate, so mArticle is set by the time the base class's onCreate
            // runs.
            mArticle = (Article) args.getParcelable("args-kb");
        }
        super.onCreate(savedInstanceState);
    }
}
