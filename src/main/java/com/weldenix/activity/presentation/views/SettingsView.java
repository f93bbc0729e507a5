/*
 * Lets a presenter set the keep-logged-in preference's checked state.
 */
package com.weldenix.activity.presentation.views;

/**
 * Settings View
 */
public interface SettingsView {

    void configureKeepLoggedInPreference(boolean isChecked);
}
