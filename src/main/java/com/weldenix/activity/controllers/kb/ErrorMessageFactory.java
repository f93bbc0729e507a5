package com.weldenix.activity.controllers.kb;

import android.content.Context;
import android.text.TextUtils;

import com.weldenix.activity.R;

/**
 * Turns an exception into a message for the user: its own message, or the general network error
 * when it has none.
 */
public final class ErrorMessageFactory {

    private ErrorMessageFactory() {
    }

    public static String create(Context context, Exception exception) {
        String message = exception != null ? exception.getMessage() : null;
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.error_network_general);
        }
        return message;
    }
}
