/*
 * Reports whether the running Android version is Lollipop (API 21) or later.
 */
package com.weldenix.activity.util;

import android.os.Build;

public class SdkUtils {

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
