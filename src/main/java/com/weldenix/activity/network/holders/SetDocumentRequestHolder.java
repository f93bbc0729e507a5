/*
 * Wraps a document payload under the key "doc", next to a key field.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class SetDocumentRequestHolder {

    private static final String KEY = "YOUR_DOCUMENT_KEY";
    private String key;
    @SerializedName("doc")
    ISearchType document;

    public SetDocumentRequestHolder(ISearchType document) {
        this.document = document;
    }

    /**
     * The key field stays null until this method copies the KEY constant into it, so it must be
     * called before the body is built if a key is needed.
     */
    public void initKey() {
        this.key = KEY;
    }
}
