/*
 * Single callback that applies the current managed restrictions to a screen.
 */
package com.weldenix.activity.presentation.restrictions;

public interface RestrictionsPresenter {
	void resolveRestrictions();
}
