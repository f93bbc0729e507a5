/*
 * Robolectric tests for the PIN keypad screens. Each test seeds the default shared preferences,
 * launches a screen, taps key labels through Host, and then reads the outcome back from the screen
 * or the preferences. The three cases are a correct code typed with one correction, the lock with
 * no stored code, and cancelling the new-code screen with and without a stored code.
 */
package com.weldenix.activity.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldenix.activity.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keypads of the PIN lock: UnlockActivity and SetPasscodeActivity. */
@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    /**
     * Both screens read pref_passcode and pref_enable_pinlock from these preferences; commit()
     * writes synchronously, so each value is in place before the screen launches.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void deleteTakesBackADigitAndAnUnlockOverAScreenOnlyCloses() {
        prefs.edit().putString("pref_passcode", "1234").commit();
        UnlockActivity unlock = Host.launch(UnlockActivity.class, new Intent().putExtra("source", UnlockActivity.SOURCE_ID_SETTING));
        // With "1234" stored, the taps enter 1, 2, 9; Delete removes the 9; then 3 and 4 give
        // 1234.
        for (String key : new String[]{"1", "2", "9", "Delete", "3", "4"}) {
            Host.tap(unlock, key);
        }
        assertTrue(unlock.isFinishing());
        // When launched from the settings source, a correct code only finishes the screen and
        // starts no other activity.
        assertNull(shadowOf(unlock).getNextStartedActivity());
    }

    @Test
    public void withNoPinStoredTheLockClosesAtOnce() {
        // Nothing in this test stores pref_passcode, so the screen must finish during launch.
        assertTrue(Host.launch(UnlockActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void cancellingTheNewPinTurnsTheLockOffUnlessAPinIsStored() {
        prefs.edit().putBoolean("pref_enable_pinlock", true).commit();
        SetPasscodeActivity first = Robolectric.buildActivity(SetPasscodeActivity.class).setup().get();
        Host.tap(first, "1");
        // One digit has been typed and no code is stored, so backing out must switch the lock off;
        // the default of true means a missing key fails the check.
        first.onBackPressed();
        assertFalse(prefs.getBoolean("pref_enable_pinlock", true));

        prefs.edit().putBoolean("pref_enable_pinlock", true).putString("pref_passcode", "1234").commit();
        SetPasscodeActivity change = Robolectric.buildActivity(SetPasscodeActivity.class).setup().get();
        // With a code stored, backing out only closes the screen; the default of false makes the
        // check require the flag to really stay true.
        change.onBackPressed();
        assertTrue(change.isFinishing());
        assertTrue(prefs.getBoolean("pref_enable_pinlock", false));
    }
}
