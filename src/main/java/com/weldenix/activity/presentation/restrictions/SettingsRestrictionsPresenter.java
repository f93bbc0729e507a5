/*
 * Presenter that passes the managed keep-logged-in flag, or its resource default, to a settings
 * screen.
 */
package com.weldenix.activity.presentation.restrictions;

import com.weldenix.activity.presentation.views.SettingsView;

public class SettingsRestrictionsPresenter implements RestrictionsPresenter {
	private SettingsView settingsView;
	private AppRestrictions appRestrictions;

	public SettingsRestrictionsPresenter(SettingsView settingsView, AppRestrictions appRestrictions) {
		this.settingsView = settingsView;
		this.appRestrictions = appRestrictions;
	}

	@Override
	public void resolveRestrictions() {
		// Throws IllegalStateException while restrictions are pending, and then the preference is
		// left as it was.
		settingsView.configureKeepLoggedInPreference(appRestrictions.getDisableKeepLoggedIn());
	}
}
