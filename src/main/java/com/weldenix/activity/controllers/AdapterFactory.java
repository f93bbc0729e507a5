/*
 * Builds the list adapter for a screen kind. CHOOSER yields an EntityListAdapter and MAIN an
 * EntityListAdapterMain, and both receive the context and SpiceManager given at construction.
 */
package com.weldenix.activity.controllers;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.adapters.AlphabetizedEntityListAdapter;
import com.weldenix.activity.adapters.EntityListAdapter;
import com.weldenix.activity.adapters.EntityListAdapterMain;

public class AdapterFactory {

    private SpiceManager mSpiceManager;
    private Context mContext;

    public enum Type {
        CHOOSER, MAIN
    }

    public AdapterFactory(SpiceManager spiceManager, Context context) {
        mContext = context;
        mSpiceManager = spiceManager;
    }

    public AlphabetizedEntityListAdapter createAdapter(Type type) {
        // The nested ternary returns null for any Type matching neither branch, and a null type
        // throws on equals.
        return type.equals(Type.CHOOSER) ? new EntityListAdapter(mContext, mSpiceManager)
                : type.equals(Type.MAIN) ? new EntityListAdapterMain(mContext, 0, null, mSpiceManager) : null;
    }
}
