/*
 * Reads the app's managed configuration bundle from RestrictionsManager and turns two of its
 * entries, a domain to prefill and a keep-logged-in flag, into plain values. When a key is absent,
 * the value comes from app resources instead. Each getter fetches a fresh bundle and throws
 * IllegalStateException if the bundle is marked as pending. Below API 21 the getters return fixed
 * fallbacks ("" or false) without touching the manager. The constructor leaves both fields null on
 * older devices, which is why every method repeats the version check.
 */
package com.weldenix.activity.presentation.restrictions;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.weldenix.activity.R;
import com.weldenix.activity.util.SdkUtils;

public class AppRestrictions {

	/**
	 * Bundle keys looked up in the managed configuration; they are public so other code can use
	 * the same names.
	 */
	public static final String PREFILL_DOMAIN_KEY = "prefill_domain";
	public static final String DISABLE_KEEP_LOGGED_IN_KEY = "disable_keep_logged_in";

	private RestrictionsManager restrictionsManager;
	private Context context;

	@TargetApi(21)
	public AppRestrictions(Context context) {
		// Below API 21 nothing is stored, so later calls must not reach restrictionsManager or
		// context without the same check.
		if (SdkUtils.isAtLeastLollipop()) {
			this.context = context;
			restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		}
	}

    /**
     * Returns false below API 21; otherwise reports whether the current bundle carries the pending
     * flag set to true.
     */
    @TargetApi(21)
    public boolean isPending() {
        boolean isRestrictionsPending = false;

        if (SdkUtils.isAtLeastLollipop()) {
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
            isRestrictionsPending = isKeyRestrictionsPendingTrue(restrictions);
        }

        return isRestrictionsPending;
    }

    /**
     * Checks if the UserManager.KEY_RESTRICTIONS_PENDING key is available and true
     * @param restrictions
     * @return true if the restrictions are available and Restrictions Pending else false.
     */
    @TargetApi(22)
    private boolean isKeyRestrictionsPendingTrue(Bundle restrictions) {
        return ((SdkUtils.isAtLeastLollipop()) && (restrictions != null)
                && (restrictions.containsKey(android.os.UserManager.KEY_RESTRICTIONS_PENDING))
                && (restrictions.getBoolean(android.os.UserManager.KEY_RESTRICTIONS_PENDING)));

    }

	/**
	 * Shared by both getters, so a pending bundle fails with a localized IllegalStateException
	 * instead of quietly yielding fallback values.
	 */
	private void throwIllegalStateIfPending(Bundle restrictions) {
		if (isKeyRestrictionsPendingTrue(restrictions)) {
			throw new IllegalStateException(context.getString(R.string.error_pending_restrictions));
		}
	}

	@TargetApi(21)
	public String getPrefillDomain() throws IllegalStateException {
		String prefillDomainValue = "";

		if (SdkUtils.isAtLeastLollipop()) {
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
			throwIllegalStateIfPending(restrictions);

			// A null bundle or a missing key gives the resource default; a present key returns its
			// stored value as is.
			prefillDomainValue = restrictions != null && restrictions.containsKey(PREFILL_DOMAIN_KEY)
					? restrictions.getString(PREFILL_DOMAIN_KEY)
					: context.getString(R.string.prefill_domain_default);
		}

		return prefillDomainValue;
	}

	@TargetApi(21)
	public boolean getDisableKeepLoggedIn() throws IllegalStateException {
		boolean disableKeepLoggedIn = false;

		if (SdkUtils.isAtLeastLollipop()) {
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
			throwIllegalStateIfPending(restrictions);

			// Same rule as the domain: the bundle value wins only when the key is present,
			// otherwise the boolean resource decides.
			disableKeepLoggedIn = restrictions != null && restrictions.containsKey(DISABLE_KEEP_LOGGED_IN_KEY)
					? restrictions.getBoolean(DISABLE_KEEP_LOGGED_IN_KEY)
					: context.getResources().getBoolean(R.bool.disable_keep_logged_in_default);
		}

		return disableKeepLoggedIn;
	}
}
