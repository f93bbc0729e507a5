/*
 * Answers two lock task questions for the running device: whether the app is currently pinned, and
 * whether device policy permits this package to use lock task mode.
 */
package com.weldenix.activity.util;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

public class CosuUtils {

    /**
     * Detects if the app is pinned or not.
     * If the app is pinned, the user cannot leave the activity by pressing Back/Home/Recent button
     */
    @SuppressWarnings("deprecation")
    public static boolean isPinningOn(Context context) {

        boolean isLocked = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // API 21 and 22 only offer the boolean isInLockTaskMode; from API 23 any state other than
        // LOCK_TASK_MODE_NONE counts as pinned, and below API 21 the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isLocked = am.isInLockTaskMode();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                isLocked = true;
            }
        }

        return isLocked;
    }

    public static boolean isLockTaskPermitted(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Returns false when SdkUtils reports an older release.
        if (SdkUtils.isAtLeastLollipop()) {
            return devicePolicyManager.isLockTaskPermitted("com.weldenix.activity");
        }

        return false;
    }
}
