/*
 * Builds the settings screen from R.xml.preferences and shapes it by the pref_first_time flag.
 * First-time users see only the access options and a skip/continue button; returning users see
 * domain and email summaries, change-PIN and logout. An app-restrictions presenter receives this
 * fragment as its SettingsView. It is resolved in onStart, and a RestrictionsReceiver is
 * registered from onStart to onStop on Lollipop and newer. While the fragment is resumed, changes
 * to the domain or email preferences update their summaries.
 */
package com.weldenix.activity.controllers.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.LoginActivity;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.SetPasscodeActivity;
import com.weldenix.activity.presentation.restrictions.AppRestrictions;
import com.weldenix.activity.presentation.restrictions.RestrictionsPresenter;
import com.weldenix.activity.presentation.restrictions.RestrictionsReceiver;
import com.weldenix.activity.presentation.restrictions.SettingsRestrictionsPresenter;
import com.weldenix.activity.presentation.views.SettingsView;
import com.weldenix.activity.util.SdkUtils;
import com.weldenix.activity.util.ViewHelper;

public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener, SettingsView {

    private final static String TAG = SettingsFragment.class.getSimpleName();

    private PreferenceScreen preferenceScreen;
    private SharedPreferences prefs;

    private SwitchPreference pinlockPref;
    private Preference credentialsPref;
    private Preference changePinButton;
    private Preference logoutButton;
    private Preference skipOrContinueButton;
    private Preference keepLoggedInPref;

    private PreferenceCategory accessOptionsPrefCategory;
    private RestrictionsPresenter restrictionsPresenter;
    private RestrictionsReceiver restrictionsReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        AppRestrictions appRestrictions = new AppRestrictions(this.getActivity());
        restrictionsPresenter = new SettingsRestrictionsPresenter(this, appRestrictions);
        // The receiver forwards restriction broadcasts to the same presenter that onStart resolves
        // directly.
        restrictionsReceiver = new RestrictionsReceiver(restrictionsPresenter);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferenceScreen = getPreferenceScreen();

        pinlockPref = (SwitchPreference)findPreference("pref_enable_pinlock");
        credentialsPref = findPreference("pref_credentials");
        changePinButton = findPreference("pref_change_pin_button");
        logoutButton = findPreference("pref_logout_button");
        skipOrContinueButton = findPreference("pref_skip_button");
        accessOptionsPrefCategory = (PreferenceCategory) findPreference("category_access_options");
        keepLoggedInPref = findPreference("pref_keep_logged_in");

        // A missing flag counts as first time, so a fresh install gets the reduced first-time
        // screen.
        initBasedOnFirstTime(prefs.getBoolean("pref_first_time", true));
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // An IllegalStateException from resolving is swallowed, and the screen keeps the
            // layout it already has.
            restrictionsPresenter.resolveRestrictions();
        }catch (IllegalStateException e){}

        // Registration and unregistration use the same SDK check, so onStop never unregisters a
        // receiver that was not registered.
        if (SdkUtils.isAtLeastLollipop()) {
            getActivity().registerReceiver(restrictionsReceiver, RestrictionsReceiver.getIntentFilter());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (SdkUtils.isAtLeastLollipop()) {
            getActivity().unregisterReceiver(restrictionsReceiver);
        }
    }

    @Override
    public void configureKeepLoggedInPreference(boolean disableKeepLoggedIn) {
        if (disableKeepLoggedIn) {
            // The preference object is kept in a field, so it can be added back after it has been
            // removed.
            accessOptionsPrefCategory.removePreference(keepLoggedInPref);
        } else {
            accessOptionsPrefCategory.addPreference(keepLoggedInPref);
        }
    }

    /**
     * Hides credentials, change-PIN and logout, leaving only the access options and the skip
     * button for first-time users.
     */
    private void accessOptionsOnly() {
        preferenceScreen.removePreference(credentialsPref);
        accessOptionsPrefCategory.removePreference(changePinButton);
        preferenceScreen.removePreference(logoutButton);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys mirror their stored string into the summary. Changes to any other
        // key are ignored.
        if (key.equalsIgnoreCase("pref_domain_with_suffix") || key.equalsIgnoreCase("pref_email")) {
            Preference userPreference = findPreference(key);

            if (userPreference != null) {
                userPreference.setSummary(sharedPreferences.getString(key, ""));
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so summaries update only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void initBasedOnFirstTime(boolean isFirstTime) {
        pinlockPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the lock on with no stored passcode opens SetPasscodeActivity. Returning
                // true lets the switch turn on either way.
                if (newValue.equals(Boolean.TRUE)) {
                    String passcode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_passcode", "");
                    if (TextUtils.isEmpty(passcode)) {
                        Intent intent = new Intent(getActivity(), SetPasscodeActivity.class);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });

        if (!isFirstTime) {
            settingsForNonFirstTimeUser();
        } else {
            settingsForFirstTimerUser();
        }
    }

    private void settingsForFirstTimerUser() {
        accessOptionsOnly();
        skipOrContinueButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences.Editor editor = prefs.edit();
                // Both flags are cleared, so the next launch takes the returning-user path. apply
                // writes asynchronously, before MainActivity starts.
                editor.putBoolean("pref_first_time", false);
                editor.putBoolean("pref_first_time_ever", false);
                editor.apply();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
                // first-time screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                return true;
            }
        });
    }

    private void settingsForNonFirstTimeUser() {
        // Returning users never see the skip/continue button.
        preferenceScreen.removePreference(skipOrContinueButton);

        String domain = prefs.getString("pref_domain_with_suffix", "");
        Preference eternaDomainPref = findPreference("pref_domain_with_suffix");
        eternaDomainPref.setSummary(domain);

        String email = prefs.getString("pref_email", "");
        Preference emailPref = findPreference("pref_email");
        emailPref.setSummary(email);

        changePinButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SetPasscodeActivity.class);
                startActivity(intent);
                return true;
            }
        });

        logoutButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Stored data is removed before the login screen opens in a cleared task.
                ViewHelper.removeData(getActivity());
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // Pending network requests are cancelled only when this fragment is hosted by
                // MainActivity, which owns a SpiceManager.
                if (getActivity() instanceof MainActivity) {
                    MainActivity act = (MainActivity) getActivity();
                    SpiceManager manager = act.getSpiceManager();
                    manager.cancelAllRequests();
                    manager.shouldStop();
                }
                return true;
            }
        });
    }
}
