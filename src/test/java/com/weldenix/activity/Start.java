package com.weldenix.activity;

import android.content.Intent;

import com.weldenix.activity.controllers.IntroScreenActivity;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric (the host here), against the replacement server in stubs/server
 * (started here unless one already listens): opens the launcher, IntroScreenActivity, prints what
 * it shows, taps "skip", prints the login form, logs in with -Ddomain, -Demail and -Dpassword
 * (the seed's admin by default), then prints the first-time setup and the main screen.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        try {
            Host.server();
        } catch (AssertionError alreadyRunning) {
            System.out.println("(using the server that already listens on port 443)");
        }
        IntroScreenActivity intro = Host.launch(IntroScreenActivity.class, new Intent());
        Host.print("intro", intro);
        Host.tap(intro, "Skip");
        Host.print("login form", intro);

        Host.type(intro, "Domain", System.getProperty("domain", "acme"));
        Host.type(intro, "Email", System.getProperty("email", "admin@acme.example"));
        Host.type(intro, "Password", System.getProperty("password", "admin123"));
        Host.tap(intro, "Log in");
        Host.waitUntil(() -> Host.dialogTexts().contains("OK") || Shadows.shadowOf(intro).peekNextStartedActivity() != null);
        if (Host.dialogTexts().contains("OK")) {
            System.out.println("=== login refused: " + Host.dialogTexts());
            return;
        }
        SettingsActivity setup = Host.follow(intro);
        Host.print("first-time setup", setup);
        Host.tap(setup, "Continue");
        MainActivity main = Host.follow(setup);
        Host.settle();
        Host.print("main screen", main);
    }
}
