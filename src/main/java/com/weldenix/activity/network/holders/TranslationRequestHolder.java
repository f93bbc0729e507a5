/*
 * Holds the list of translation keys to look up, named "keys" in JSON through Gson's
 * SerializedName.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TranslationRequestHolder {
    @SerializedName("keys")
    private ArrayList<String> keys;

    /**
     * Leaves keys null; only getDefault and the list constructor set it.
     */
    public TranslationRequestHolder(){}

    public TranslationRequestHolder(ArrayList<String> keys) {
        this.keys = keys;
    }

    /**
     * Builds the standard set of ten keys, a singular and plural pair for each of five terms.
     */
    public static TranslationRequestHolder getDefault(){
        TranslationRequestHolder def = new TranslationRequestHolder();
        def.keys = new ArrayList<String>();
        def.keys.add("SYS_SUPPORT_CASE");
        def.keys.add("SYS_SUPPORT_CASES");
        def.keys.add("SYS_LEAD");
        def.keys.add("SYS_LEADS");
        def.keys.add("SYS_CLIENT");
        def.keys.add("SYS_CLIENTS");
        def.keys.add("SYS_TODO");
        def.keys.add("SYS_TODOS");
        def.keys.add("SYS_STAGE");
        def.keys.add("SYS_STAGES");

        return def;
    }
}
