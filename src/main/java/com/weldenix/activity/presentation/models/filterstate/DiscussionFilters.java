/*
 * Lazily created single instance holding one discussion type selection, which starts at TYPE_ALL.
 * setValues reads only the "id" key and maps strings such as "id-request" to TYPE constants 1 to
 * 6. Other keys and unknown strings leave the selection unchanged.
 */
package com.weldenix.activity.presentation.models.filterstate;

import java.util.HashMap;

public class DiscussionFilters {
    public static final String KEY_TYPE = "id";

    public static final int TYPE_ALL = 1;
    public static final int TYPE_REQUEST = 2;
    public static final int TYPE_FOLLOWING = 3;
    public static final int TYPE_INCLUDES = 4;
    public static final int TYPE_LIKED = 5;
    public static final int TYPE_FROM = 6;

    public static final int DEFAULT_TYPE_INDEX = TYPE_ALL;

    private static DiscussionFilters mInstance = null;

    private int typeIndex;

    private DiscussionFilters() {
        typeIndex = DEFAULT_TYPE_INDEX;
    }

    public static DiscussionFilters getInstance() {
        if(mInstance == null) {
            mInstance = new DiscussionFilters();
        }
        return mInstance;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    /**
     * Stores any int without a range check.
     */
    public void setTypeIndex(int index) {
        this.typeIndex = index;
    }

    public void setValues(HashMap<String,String> values) {
        for(String k:values.keySet()) {
            String v =  values.get(k);
            if(k.equals(KEY_TYPE)) {
                if(k.equals(KEY_TYPE)){
                    // Each value can equal at most one of these strings, so these independent
                    // checks set typeIndex at most once per entry. A null value throws
                    // NullPointerException.
                    if(v.equals("id-all")) typeIndex = TYPE_ALL;
                    if(v.equals("id-request")) typeIndex = TYPE_REQUEST;
                    if(v.equals("id-following")) typeIndex = TYPE_FOLLOWING;
                    if(v.equals("id-includes")) typeIndex = TYPE_INCLUDES;
                    if(v.equals("id-liked")) typeIndex = TYPE_LIKED;
                    if(v.equals("id-from")) typeIndex = TYPE_FROM;
                }
            }
        }
    }
}
