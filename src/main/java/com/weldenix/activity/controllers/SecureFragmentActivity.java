package com.weldenix.activity.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens behind the PIN lock. When the app comes back from the background and the PIN
 * lock is on, {@link UnlockActivity} is shown over the screen. Leaving for another screen that the
 * app starts itself, or for a permission dialog ({@link SecuritySingleton#setExceptionalCase()}),
 * does not count as going to the background.
 */
public abstract class SecureFragmentActivity extends AppCompatActivity {

    private boolean mFlagUserStartActivity;

    /**
     * @param flag true when this screen is about to be covered by a screen the app starts itself.
     */
    public void setFlagUserStartActivity(boolean flag) {
        mFlagUserStartActivity = flag;
    }

    @Override
    protected void onStart() {
        super.onStart();
        SecuritySingleton.get().activityStarted();
    }

    /**
     * The unlock screen is started after the flag is cleared, so that covering this screen with it
     * is not taken for going to the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFlagUserStartActivity = false;
        SecuritySingleton security = SecuritySingleton.get();
        security.clearExceptionalCase();
        if (security.isLockRequired()) {
            security.setLockRequired(false);
            if (security.isPinLockEnabled(this)) {
                Intent intent = new Intent(this, UnlockActivity.class);
                intent.putExtra("source", UnlockActivity.SOURCE_ID_SETTING);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecuritySingleton security = SecuritySingleton.get();
        boolean last = security.activityStopped();
        if (last && !isChangingConfigurations() && !isFinishing() && !mFlagUserStartActivity
                && !security.isExceptionalCase()) {
            security.setLockRequired(true);
        }
    }

    /**
     * Every startActivity and startActivityForResult, also from fragments, ends here.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        mFlagUserStartActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * A framework fragment (the settings' PreferenceFragment) starts its screens here, not
     * through startActivityForResult.
     */
    @Override
    public void startActivityFromFragment(android.app.Fragment fragment, Intent intent, int requestCode, Bundle options) {
        mFlagUserStartActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }
}
