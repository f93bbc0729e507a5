/*
 * Shows SettingsFragment as the activity's entire content and sets the support action bar title
 * through ViewHelper. The home/up item finishes the activity. On Lollipop and newer, onCreate
 * starts lock task mode when CosuUtils reports that pinning is off and lock task is permitted.
 */
package com.weldenix.activity.controllers.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.SecureFragmentActivity;
import com.weldenix.activity.util.CosuUtils;
import com.weldenix.activity.util.SdkUtils;
import com.weldenix.activity.util.ViewHelper;

/**
 * Manages settings displayed in {@link SettingsFragment}.
 */
public class SettingsActivity extends SecureFragmentActivity {

    private int getTitleResId() {
        return R.string.settings;
    }

    private int getIconResId() { return R.drawable.ic_nav_settings; }

    private int getColorResId() { return R.color.dashboard_primary; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the framework action bar, separate from the support action bar configured in
        // initUIComponents. Each call is guarded against null.
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initUIComponents();
        // The fragment replaces everything in android.R.id.content, so no layout file is inflated
        // here.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        if (SdkUtils.isAtLeastLollipop()) {
            // The SDK check keeps startLockTask, which needs API 21, off older devices. The
            // pinning check avoids starting lock task again when pinning is already on.
            if (!CosuUtils.isPinningOn(this) && CosuUtils.isLockTaskPermitted(this)) {
                startLockTask();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void initUIComponents() {
        ActionBar actionBar = getSupportActionBar();
        ViewHelper.configureActionBar(this, actionBar, getString(getTitleResId()));
    }
}
