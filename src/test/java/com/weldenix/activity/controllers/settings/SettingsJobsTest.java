/*
 * Opens settings from the drawer and checks the account rows and the keep-me-logged-in switch. It
 * then pushes managed app restrictions through the RestrictionsManager shadow and checks that both
 * the open settings screen and the next login form react to them.
 */
package com.weldenix.activity.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.weldenix.activity.Host;
import com.weldenix.activity.controllers.IntroScreenActivity;
import com.weldenix.activity.controllers.LoginActivity;
import com.weldenix.activity.controllers.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account details, keep me logged in, and the managed restrictions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The default preferences of the test application, where the settings switch stores its
     * choice; the test reads them directly rather than through the screen.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void accountDetailsKeepMeLoggedInAndTheManagedRestrictions() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Settings");
        SettingsActivity settings = Host.follow(main);
        assertNotNull(Host.scrollTo(settings, "acme.company.example"));
        assertNotNull(Host.scrollTo(settings, "admin@acme.example"));
        Host.tap(settings, "Keep me logged in");
        // With true as the default, this passes only if the tap actually stored false.
        assertFalse(prefs.getBoolean("pref_keep_logged_in", true));

        // The device's management sets the restrictions and tells the app they changed.
        Bundle restrictions = new Bundle();
        restrictions.putString("prefill_domain", "acme");
        restrictions.putBoolean("disable_keep_logged_in", true);
        // One restriction prefills the login domain and the other hides the keep-me-logged-in
        // choice. The broadcast makes the already open settings screen react without a restart.
        shadowOf((RestrictionsManager) settings.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        settings.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        Host.settle();
        assertNull(Host.scrollTo(settings, "Keep me logged in"));

        // The next start shows the login form, its domain filled in and no keep-me-logged-in choice.
        LoginActivity login = Host.follow(Host.launch(IntroScreenActivity.class, new Intent()));
        // Nothing further is started on its own, so the start stops at the login form.
        assertNull(shadowOf(login).getNextStartedActivity());
        List<String> form = Host.texts(login);
        // The first text on the form is the domain field, already holding the prefilled value.
        assertEquals("acme", form.get(0));
        assertTrue(form.contains("[Email]"));
        assertFalse(form.toString().contains("Keep me logged in"));
    }
}
