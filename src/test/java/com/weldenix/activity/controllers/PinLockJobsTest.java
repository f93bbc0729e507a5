/*
 * Drives the PIN lock through the app's own screens under Robolectric. A PIN chosen during
 * first-time setup must be asked for when the main screen returns from the background, and again
 * at the next start. Settings can turn the lock on, change the PIN and turn it off. Each screen is
 * opened from the intent the previous one started and kept with its ActivityController, so the
 * test can pause, stop, restart and resume it in the order the system uses.
 */
package com.weldenix.activity.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unlock with the PIN; turn the PIN lock on, change it, turn it off. */
@RunWith(RobolectricTestRunner.class)
public class PinLockJobsTest {

    /**
     * The default preferences of the test application, where the tests read back the stored PIN
     * under pref_passcode.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Each test starts as a new process of the app: no screen started yet, and locked. */
    @Before
    public void newProcess() throws Exception {
        // Nulls the static sInstance field through reflection, so lock state left on that object
        // by an earlier test is not seen here; setAccessible lets the write through the field's
        // access modifier.
        Field instance = SecuritySingleton.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens the screen the given one started last, keeping its controller to stop it as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> open(Activity from) throws ClassNotFoundException {
        // Takes the intent off the started-activity queue, so successive calls open successive
        // screens; with none queued the intent is null and the next lines fail.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Host.bindServices();
        // setup() runs create, start and resume; the cast to T is unchecked, so the caller's
        // expected type must match the class named in the intent.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    private static void keys(Activity keypad, String... keys) {
        // Taps each key label in order; the set-PIN screen takes eight keys, four for the PIN and
        // four to confirm it.
        for (String key : keys) {
            Host.tap(keypad, key);
        }
    }

    @Test
    public void thePinSetInTheFirstTimeSetupUnlocksOnReturnAndOnTheNextStart() throws Exception {
        Host.server();
        IntroScreenActivity intro = Host.launch(IntroScreenActivity.class, new Intent());
        Host.tap(intro, "Skip");
        Host.type(intro, "Domain", "acme");
        Host.type(intro, "Email", "admin@acme.example");
        Host.type(intro, "Password", "admin123");
        Host.tap(intro, "Log in");
        // Login finishes asynchronously, so wait until the form has started the setup screen.
        Host.waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        ActivityController<SettingsActivity> setup = open(intro);
        Host.tap(setup.get(), "PIN lock");
        ActivityController<SetPasscodeActivity> passcode = open(setup.get());
        // Once the PIN screen is on top, the setup screen is stopped, as the system would do.
        setup.pause().stop();
        keys(passcode.get(), "1", "2", "3", "4", "1", "2", "3", "4");
        passcode.pause().stop().destroy();
        setup.restart().resume();
        // Coming back from the app's own PIN screen must not start the unlock screen.
        assertNull("setting the PIN is no leaving the app", shadowOf(setup.get()).getNextStartedActivity());

        Host.tap(setup.get(), "Continue");
        ActivityController<MainActivity> main = open(setup.get());
        setup.pause().stop().destroy();
        // A stop and restart of the main screen stands for leaving the app and returning, which
        // starts the unlock screen.
        main.pause().stop();
        main.restart().resume();
        ActivityController<UnlockActivity> unlock = open(main.get());
        main.pause().stop();
        // A wrong PIN followed by Back leaves the unlock screen open.
        keys(unlock.get(), "4", "3", "2", "1");
        unlock.get().onBackPressed();
        assertFalse(unlock.get().isFinishing());
        keys(unlock.get(), "1", "2", "3", "4");
        assertTrue(unlock.get().isFinishing());
        // Pause the unlock screen, resume the one under it, then stop the unlock screen: the order
        // in which the system finishes a screen back to its caller.
        unlock.pause();
        main.restart().resume();
        unlock.stop().destroy();
        assertNull("the right PIN lets the user back in", shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop();
        main.restart().resume();
        assertEquals(UnlockActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop().destroy();

        // A fresh start goes from the intro to login, which sends a logged-in user with a PIN to
        // the unlock screen before the main one.
        LoginActivity login = Host.follow(Host.launch(IntroScreenActivity.class, new Intent()));
        UnlockActivity unlockAtStart = Host.follow(login);
        keys(unlockAtStart, "1", "2", "3", "4");
        assertEquals(MainActivity.class.getName(), shadowOf(unlockAtStart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turnThePinLockOnInSettingsThenChangeItAndTurnItOff() throws Exception {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Settings");
        SettingsActivity settings = Host.follow(main);
        Host.tap(settings, "PIN lock");
        SetPasscodeActivity passcode = Host.follow(settings);
        // Two different four-digit entries do not match: a toast, the title goes back to asking
        // for a new PIN, and nothing is stored.
        keys(passcode, "1", "2", "3", "4", "5", "6", "7", "8");
        assertEquals(passcode.getString(R.string.passcode_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals(passcode.getString(R.string.passcode_new), passcode.getTitle());
        assertFalse(prefs.contains("pref_passcode"));
        keys(passcode, "1", "2", "3", "4", "1", "2", "3", "4");
        assertTrue(passcode.isFinishing());
        assertEquals("1234", prefs.getString("pref_passcode", null));

        Host.tap(settings, "Change PIN");
        SetPasscodeActivity change = Host.follow(settings);
        // Changing the PIN takes only the new one, twice; the old one is not entered.
        keys(change, "4", "3", "2", "1", "4", "3", "2", "1");
        assertEquals("4321", prefs.getString("pref_passcode", null));
        assertTrue(SecuritySingleton.get().isPinLockEnabled(settings));

        // Tapping the same setting again turns the lock off.
        Host.tap(settings, "PIN lock");
        assertFalse(SecuritySingleton.get().isPinLockEnabled(settings));
    }
}
