package com.weldenix.activity.data.network;

import android.content.Context;
import android.text.TextUtils;

import com.weldenix.activity.R;

/**
 * A failed request as BasePendingRequestListener reports it: type 1 no connection, 2 server or
 * other, 3 cancelled.
 */
public class NetworkError {

    public static final int TYPE_NO_CONNECTION = 1;
    public static final int TYPE_SERVER = 2;
    public static final int TYPE_CANCELLED = 3;

    private int mType;
    private String mMessage;

    public NetworkError(int type, String message) {
        mType = type;
        mMessage = message;
    }

    public int getType() {
        return mType;
    }

    /**
     * Returns the stored message, or the general network error text when there is none; never null.
     */
    public String getMessage(Context context) {
        if (!TextUtils.isEmpty(mMessage)) {
            return mMessage;
        }
        return context != null ? context.getString(R.string.error_network_general) : "";
    }
}
