/*
 * Checks that LoginActivity holds back a kept login while app restrictions are still pending. A
 * stored session and keep-logged-in flag are written to default shared preferences. A restrictions
 * bundle with KEY_RESTRICTIONS_PENDING is set on the shadow RestrictionsManager, all before
 * launch. The activity must then start no other activity and show the pending-restrictions error
 * in a dialog.
 */
package com.weldenix.activity.presentation.restrictions;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRestrictionsTest {

    @Test
    public void restrictionsStillPendingHoldTheKeptLoginBackAndSaySo() {
        Context app = RuntimeEnvironment.getApplication();
        // These two values make a kept login available, so the missing next activity below comes
        // from the pending flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_session", "kept").putBoolean("pref_keep_logged_in", true).commit();
        Bundle pending = new Bundle();
        pending.putBoolean(UserManager.KEY_RESTRICTIONS_PENDING, true);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(pending);

        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        // Settling runs the posted work so the dialog exists before its texts are read.
        Host.settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(Host.dialogTexts().contains(app.getString(R.string.error_pending_restrictions)));
    }
}
