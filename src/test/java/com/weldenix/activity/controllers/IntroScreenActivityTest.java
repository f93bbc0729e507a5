/*
 * Checks under Robolectric that the launcher first shows the tour, with no password field, and
 * that tapping skip_intro brings up the login form with its domain, email and password fields and
 * its Log in button.
 */
package com.weldenix.activity.controllers;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroScreenActivityTest {

    @Test
    public void theLauncherShowsTheTourAndSkipGoesToTheLoginForm() {
        IntroScreenActivity intro = Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
        assertFalse(Host.texts(intro).contains("[Password]"));
        intro.findViewById(R.id.skip_intro).performClick();
        assertTrue(Host.texts(intro).containsAll(java.util.Arrays.asList("[Domain]", "[Email]", "[Password]", "Log in")));
    }
}
