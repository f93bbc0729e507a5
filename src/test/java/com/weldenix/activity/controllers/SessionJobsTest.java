/*
 * Runs the session flows against the test server. It covers logging in with the form and with
 * AppAuth's browser sign-in, first-time setup, and going straight in on the next start. It also
 * covers password reset, logging out from settings, and a forced log out when the stored session
 * is refused. Each flow starts at the intro screen, skips its tour to reach the login form, and
 * follows the screens each one starts. Results are read from the default preferences, where a
 * stored pref_session marks a logged-in app.
 */
package com.weldenix.activity.controllers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.settings.SettingsActivity;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, first-time setup, log out. (The tour is IntroScreenActivityTest.) */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void server() {
        // Every test here talks to the server that Host.server() sets up before it.
        Host.server();
    }

    /**
     * Skipping the tour leaves the login form on the same intro activity, so its fields are typed
     * into that activity.
     */
    private static IntroScreenActivity loginForm() {
        IntroScreenActivity intro = Host.launch(IntroScreenActivity.class, new Intent());
        Host.tap(intro, "Skip");
        return intro;
    }

    private static void fill(Activity activity, String email, String password) {
        Host.type(activity, "Domain", "acme");
        Host.type(activity, "Email", email);
        Host.type(activity, "Password", password);
    }

    private MainActivity logIn() {
        IntroScreenActivity intro = loginForm();
        fill(intro, "admin@acme.example", "admin123");
        Host.tap(intro, "Log in");
        // Login completes asynchronously; the stored session shows it is done before the test
        // follows on to the first-time setup screen.
        Host.waitUntil(() -> prefs.contains("pref_session"));
        SettingsActivity setup = Host.follow(intro);
        // Continue on the setup screen leads to the main screen, which is returned.
        Host.tap(setup, "Continue");
        return Host.follow(setup);
    }

    @Test
    public void logInStoresTheSessionThenFirstTimeSetupOpensTheMainScreen() {
        MainActivity main = logIn();
        assertEquals("https://acme.company.example", prefs.getString("pref_url", null));
        assertEquals("acme", prefs.getString("prefs_domain", null));
        assertEquals("acme.company.example", prefs.getString("pref_domain_with_suffix", null));
        assertEquals("admin@acme.example", prefs.getString("pref_email", null));
        assertEquals(1, prefs.getInt("pref_entity_id", 0));
        // The first-time flag is cleared once setup is done; the default of true makes the
        // assertion fail if the key is missing.
        assertFalse(prefs.getBoolean("pref_first_time_ever", true));
        Host.waitUntil(() -> Host.texts(main).contains("Dashboard"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldIsRefused() {
        IntroScreenActivity intro = loginForm();
        fill(intro, "admin@acme.example", "");
        Host.tap(intro, "Log in");
        // An empty field is refused at once with a toast, with no wait for the server.
        assertEquals(intro.getString(R.string.login_fields_required), ShadowToast.getTextOfLatestToast());
        fill(intro, "admin@acme.example", "wrong");
        Host.tap(intro, "Log in");
        // A wrong password reaches the server, whose message appears in a dialog, and no session
        // is stored.
        Host.waitUntil(() -> Host.dialogTexts().contains("Invalid email or password"));
        assertFalse(prefs.contains("pref_session"));
    }

    @Test
    public void forgotPasswordAsksTheServerToSendIt() {
        IntroScreenActivity intro = loginForm();
        Host.type(intro, "Domain", "acme");
        Host.type(intro, "Email", "bob@acme.example");
        // The reset takes only the domain and the email; no password is typed.
        Host.tap(intro, "Forgot password?");
        String sent = intro.getString(R.string.login_password_reset_sent);
        Host.waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void keepMeLoggedInGoesStraightInOnTheNextStart() {
        logIn();
        IntroScreenActivity next = Host.launch(IntroScreenActivity.class, new Intent());
        // With a stored session, login forwards straight to the main screen instead of showing the
        // form.
        LoginActivity login = Host.follow(next);
        MainActivity main = Host.follow(login);
        Host.waitUntil(() -> Host.texts(main).contains("Dashboard"));
    }

    @Test
    public void signInWithGoogleThroughTheSignInService() throws Exception {
        // Without an activity that handles browsable web links, AppAuth has nowhere to open the
        // sign-in page.
        installBrowser();
        IntroScreenActivity intro = loginForm();
        Host.type(intro, "Domain", "acme");
        Host.type(intro, "Email", "bob@acme.example");
        Host.tap(intro, "Sign in with Google");
        Host.waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);

        // The intro started AppAuth's management activity; setting it up makes it start the
        // browser with the authorization request.
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
        Intent browser = shadowOf(management.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser's part: open the sign-in page, which sends it back to the app's redirect URI.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString() + "&login_hint=bob@acme.example").openConnection();
        // Redirects are not followed, so the Location header holding the app's redirect URI can be
        // read; the login_hint appended to the page's URL names the account whose entity id is
        // asserted below.
        page.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        // The receiver hands the redirect to the management activity as a new intent; resuming it
        // completes the exchange and returns to the login screen.
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        management.newIntent(shadowOf(receiver).getNextStartedActivity()).resume();

        LoginActivity back = Host.follow(management.get());
        Host.waitUntil(() -> prefs.contains("pref_session"));
        assertEquals(2, prefs.getInt("pref_entity_id", 0));
        // A browser sign-in also goes on to first-time setup.
        assertEquals(SettingsActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    /** A phone has a web browser; AppAuth opens the sign-in page in it. */
    private static void installBrowser() {
        // Registers a package with one signature and an activity whose filter matches default,
        // browsable VIEW intents for http and https, so the package manager resolves a browser.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ComponentName activity = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void logOutFromSettings() {
        MainActivity main = logIn();
        main.setFlagUserStartActivity(true);
        SettingsActivity settings = Host.launch(SettingsActivity.class, new Intent());
        Host.tap(settings, "Log out");
        // Log out sends the user to the login screen and removes both the session and the entity
        // id from the preferences.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("pref_session"));
        assertFalse(prefs.contains("pref_entity_id"));
    }

    @Test
    public void aRefusedSessionForcesALogOut() {
        logIn();
        // After the restart the server no longer accepts the stored session, so the main screen's
        // first request is refused.
        Host.restartServer();
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        Host.waitUntil(() -> !prefs.contains("pref_session"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.contains("pref_first_time_ever"));
    }
}
