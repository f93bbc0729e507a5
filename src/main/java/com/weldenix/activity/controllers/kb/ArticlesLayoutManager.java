package com.weldenix.activity.controllers.kb;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Plain vertical LinearLayoutManager, kept as its own type for the article list.
 */
public class ArticlesLayoutManager extends LinearLayoutManager {
    /**
     * Creates a vertical LinearLayoutManager
     *
     * @param context Current context, will be used to access resources.
     */
    public ArticlesLayoutManager(Context context) {
        super(context);
    }
}
