package com.weldenix.activity;

import android.widget.TextView;

import com.weldenix.activity.controllers.IntroScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (the host here): opens the launcher, IntroScreenActivity,
 * prints what it shows, then taps "skip" and prints the login form.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.bindServices();
        IntroScreenActivity intro = Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
        Host.print("intro", intro);
        intro.findViewById(R.id.skip_intro).performClick();
        Host.settle();
        Host.print("after skip", intro);
    }
}
