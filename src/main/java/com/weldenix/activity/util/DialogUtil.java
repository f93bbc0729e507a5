/*
 * Static helpers that put dialog fragments and toasts on screen through a FragmentActivity's
 * support FragmentManager. Each show method builds a fragment with its newInstance factory, calls
 * show with a tag and returns the fragment so the caller can dismiss it later. The overloads
 * without a tag or texts pass the DEFAULT_TAG_* constants to the fuller versions, so progress
 * dialogs share one tag and network-error dialogs another. Only the pending-restrictions dialog
 * looks for an existing fragment by tag before showing a new one.
 */
package com.weldenix.activity.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.weldenix.activity.R;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.presentation.dialogs.PendingRestrictionsDialogFragment;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

public class DialogUtil
{

    /**
     * Tags passed to show; the pending-restrictions tag is also used to find an earlier instance
     * of that dialog.
     */
    public static final String DEFAULT_TAG_NETWORK_SAVE = "dialog-network-save";
    public static final String DEFAULT_TAG_NETWORK_ERROR = "dialog-network-error";
    public static final String DEFAULT_TAG_ACK = "dialog-ack";
    public static final String DEFAULT_TAG_PENDING_RESTRICTIONS = "dialog-pending-restrictions";

    public static PendingRestrictionsDialogFragment showPendingRestrictionsDialog(FragmentActivity fragmentActivity)
    {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        // The cast assumes any fragment under this tag is a PendingRestrictionsDialogFragment;
        // another fragment type under the same tag would throw ClassCastException.
        PendingRestrictionsDialogFragment pendingRestrictionsDialogFragment = (PendingRestrictionsDialogFragment) fm.findFragmentByTag(DEFAULT_TAG_PENDING_RESTRICTIONS);

        // A new dialog is created when none exists or the found one is not visible, so a dialog
        // already on screen is returned as is and never shown twice.
        if (pendingRestrictionsDialogFragment == null || (pendingRestrictionsDialogFragment != null && !pendingRestrictionsDialogFragment.isVisible()))
        {
            pendingRestrictionsDialogFragment = PendingRestrictionsDialogFragment.newInstance();
            pendingRestrictionsDialogFragment.show(fm, DEFAULT_TAG_PENDING_RESTRICTIONS);
        }

        return pendingRestrictionsDialogFragment;
    }

    /**
     * The title comes from the error_network string resource and the body from the NetworkError,
     * with the activity used as the Context to resolve it.
     */
    public static ErrorDialogFragment showNetworkErrorDialog(NetworkError networkError, FragmentActivity fragmentActivity, String tag)
    {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(fragmentActivity.getString(R.string.error_network), networkError.getMessage(fragmentActivity));
        errorDialogFragment.show(fm, tag);

        return errorDialogFragment;
    }

    /**
     * Uses ErrorDialogFragment for plain acknowledgements, always under DEFAULT_TAG_ACK whatever
     * the title.
     */
    public static ErrorDialogFragment showAcknowledgementDialog(String title, String description, FragmentActivity fragmentActivity)
    {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(title, description);
        errorDialogFragment.show(fm, DEFAULT_TAG_ACK);

        return errorDialogFragment;
    }

    public static ErrorDialogFragment showNetworkErrorDialog(NetworkError networkError, FragmentActivity fragmentActivity)
    {
        return showNetworkErrorDialog(networkError, fragmentActivity, DEFAULT_TAG_NETWORK_ERROR);
    }

    public static ProgressDialogFragment showProgressDialog(FragmentActivity fragmentActivity, String tag, String title, String description)
    {
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(title, description);
        progressDialogFragment.show(fragmentManager, tag);

        return progressDialogFragment;
    }

    /**
     * Uses fixed English texts instead of string resources, under the network-save tag.
     */
    public static ProgressDialogFragment showProgressDialog(FragmentActivity fragmentActivity)
    {
        return showProgressDialog(fragmentActivity, DEFAULT_TAG_NETWORK_SAVE, "Saving data", "Loading");
    }

    public static ProgressDialogFragment showProgressDialog(FragmentActivity fragmentActivity, String title, String description)
    {
        return showProgressDialog(fragmentActivity, DEFAULT_TAG_NETWORK_SAVE, title, description);
    }

    /**
     * A short toast in place of a dialog, so any Context works and no FragmentActivity is needed.
     */
    public static void showNetworkErrorToast(NetworkError networkError, Context context)
    {
        Toast.makeText(context, networkError.getMessage(context), Toast.LENGTH_SHORT).show();
    }
}
