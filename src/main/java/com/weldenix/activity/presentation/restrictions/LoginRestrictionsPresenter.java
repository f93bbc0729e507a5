/*
 * Presenter that pushes the managed prefill domain onto a login screen each time restrictions are
 * resolved.
 */
package com.weldenix.activity.presentation.restrictions;

import com.weldenix.activity.presentation.views.LoginView;

public class LoginRestrictionsPresenter implements RestrictionsPresenter {

	private LoginView loginView;
	private AppRestrictions appRestrictions;

	public LoginRestrictionsPresenter(LoginView loginView, AppRestrictions appRestrictions) {
		this.loginView = loginView;
		this.appRestrictions = appRestrictions;
	}

	/**
	 * An IllegalStateException from a pending bundle propagates to the caller before setDomain
	 * runs.
	 */
	@Override
	public void resolveRestrictions() {
		//Prefill the domain name from the app restrictions
		loginView.setDomain(appRestrictions.getPrefillDomain());
	}
}
