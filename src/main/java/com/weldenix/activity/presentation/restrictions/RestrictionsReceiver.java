/*
 * Broadcast receiver that reapplies managed restrictions through a presenter when the system
 * reports a change. It should be registered with getIntentFilter, which matches only the
 * restrictions-changed action.
 */
package com.weldenix.activity.presentation.restrictions;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldenix.activity.util.DevLogger;

public class RestrictionsReceiver extends BroadcastReceiver {
	private RestrictionsPresenter restrictionsPresenter;

	public RestrictionsReceiver(RestrictionsPresenter restrictionsPresenter) {
		this.restrictionsPresenter = restrictionsPresenter;
	}

	@TargetApi(21)
	public static IntentFilter getIntentFilter() {
		return new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
	}

	/**
	 * A pending bundle makes the presenter throw IllegalStateException. The exception is caught
	 * and only logged, so the screen keeps its earlier values until a later broadcast.
	 */
	@TargetApi(21)
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            restrictionsPresenter.resolveRestrictions();
        } catch (IllegalStateException e) {
            DevLogger.d("Pending", "Pending");
        }
	}
}
