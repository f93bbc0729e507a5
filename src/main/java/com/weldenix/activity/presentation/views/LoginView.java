package com.weldenix.activity.presentation.views;

/**
 * The domain may be empty below API 21, where no restrictions are read.
 */
public interface LoginView {

	/**
	 * Sets the domain name passed in from AppRestrictions as a prefill
	 * so it doesn't have to be entered.
	 */
	void setDomain(String dstName);
}
