/*
 * Checks when a settings screen that has the PIN lock on but is currently unlocked asks for the
 * PIN. It should ask only on a return from the background. It should not ask after starting one of
 * its own screens, after setExceptionalCase, while another screen of the app is running, or when
 * no PIN is stored.
 */
package com.weldenix.activity.controllers;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.weldenix.activity.controllers.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecureFragmentActivityTest {

    private ActivityController<SettingsActivity> controller;

    @Before
    public void pinLockOnAndUnlocked() {
        // commit() writes synchronously, so the screen built below already sees the lock enabled
        // with a PIN.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_enable_pinlock", true).putString("pref_passcode", "1234").commit();
        // Starts unlocked, so building the screen does not itself ask for the PIN.
        SecuritySingleton.get().setLockRequired(false);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private Intent comeBack() {
        // A full background round trip; the result is the intent it started, or null, and reading
        // it empties the queue.
        controller.pause().stop().restart().resume();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void returningFromTheBackgroundAsksForThePin() {
        Intent unlock = comeBack();
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        // The source extra tells the unlock screen which screen sent it; 0 is what a missing extra
        // reads as.
        assertEquals(UnlockActivity.SOURCE_ID_SETTING, unlock.getIntExtra("source", 0));
    }

    @Test
    public void returningFromOwnScreensOrAPermissionDialogDoesNot() {
        controller.get().startActivity(new Intent(controller.get(), SetPasscodeActivity.class));
        // Drains the started intent, so the next comeBack sees only what the return itself starts.
        shadowOf(controller.get()).getNextStartedActivity();
        assertNull(comeBack());
        SecuritySingleton.get().setExceptionalCase();
        assertNull(comeBack());
        // The settings list is a framework fragment; the screens it starts are the app's own too.
        controller.get().getFragmentManager().findFragmentById(android.R.id.content)
                .startActivity(new Intent(controller.get(), SetPasscodeActivity.class));
        shadowOf(controller.get()).getNextStartedActivity();
        assertNull(comeBack());
    }

    @Test
    public void anotherStartedScreenOfTheAppOrALockWithoutAPinAsksForNothing() {
        // A second running instance keeps the app in the foreground, so the first one's round trip
        // asks nothing.
        ActivityController<SettingsActivity> other = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(comeBack());
        other.pause().stop().destroy();
        // With the lock enabled but no PIN stored, nothing is asked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("pref_passcode").commit();
        assertNull(comeBack());
    }
}
