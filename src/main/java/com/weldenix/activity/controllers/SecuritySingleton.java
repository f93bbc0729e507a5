package com.weldenix.activity.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weldenix.activity.Constants;

/**
 * Process-wide PIN lock state shared by every {@link SecureFragmentActivity}: how many of them are
 * started, whether the app went to the background and must be unlocked on return, and whether the
 * current departure is an exceptional case (a permission dialog) that must not count as leaving.
 * A new process starts locked; the login screen clears the lock after its own check.
 */
public class SecuritySingleton {

    private static SecuritySingleton sInstance;

    private int mStartedActivities;
    private boolean mLockRequired = true;
    private boolean mExceptionalCase;

    private SecuritySingleton() {
    }

    public static synchronized SecuritySingleton get() {
        if (sInstance == null) {
            sInstance = new SecuritySingleton();
        }
        return sInstance;
    }

    public void activityStarted() {
        mStartedActivities++;
    }

    /**
     * @return true when the last started secure activity has stopped.
     */
    public boolean activityStopped() {
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
        return mStartedActivities == 0;
    }

    public boolean isLockRequired() {
        return mLockRequired;
    }

    public void setLockRequired(boolean lockRequired) {
        mLockRequired = lockRequired;
    }

    public void setExceptionalCase() {
        mExceptionalCase = true;
    }

    public void clearExceptionalCase() {
        mExceptionalCase = false;
    }

    public boolean isExceptionalCase() {
        return mExceptionalCase;
    }

    /**
     * The PIN lock is on when it is enabled in the settings and a passcode is stored.
     */
    public boolean isPinLockEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Constants.USER_SETTING_ENABLE_PINUNLOCK, false)
                && !TextUtils.isEmpty(prefs.getString(Constants.USER_SETTING_PASSCODE, ""));
    }
}
