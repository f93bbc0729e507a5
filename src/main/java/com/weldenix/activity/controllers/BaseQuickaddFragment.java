/*
 * Base for quick-add forms. A subclass supplies the layout, title, color and icon, and implements
 * saveItem, which runs when the save menu item is chosen. Up asks for confirmation before popping
 * the back stack, and the instance is retained across configuration changes. A RoboSpice
 * SpiceManager runs between onStart and onStop. Subclasses report outcomes through
 * handleRequestFailure, which clears dialogs and cancels all pending requests, or through
 * finishScreenAndNotify.
 */
package com.weldenix.activity.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

public abstract class BaseQuickaddFragment extends BaseFragment implements SpicedController {
    private static final String TAG = BaseQuickaddFragment.class.getSimpleName();

    public static final int REQUEST_EDIT = 1;
    public static final String KEY_RESULT_MESSAGE = "message";

    /**
     * Set by subclasses; handleRequestFailure dismisses it if it is resumed.
     */
    protected ErrorDialogFragment mErrorDialogFragment;
    protected SpiceManager spiceManager = new SpiceManager(RestService.class);
    /**
     * Set by subclasses; dismissProgressDialog dismisses it only while it is resumed.
     */
    protected ProgressDialogFragment mProgressDialogFragment;

    protected abstract void saveItem();
    protected abstract int getLayoutResId();
    protected abstract int getTitleResId();
    protected abstract int getColorResId();
    protected abstract int getIconResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its SpiceManager and dialog fields when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }

        super.onStart();
        super.initActionBar(getTitleResId(), getColorResId(), getIconResId());
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }

        super.onStop();

        // Hides the keyboard for whichever view has focus as the screen stops.
        ViewHelper.hideSoftKeyboard(getActivity().getCurrentFocus(), getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(getLayoutResId(), container, false);

        // apply horizontal content margins to the layout params at runtime
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                fragmentView.getLayoutParams();
        int horizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.content_margin);
        // Only left and right margins are set; if content_margin resolves to 16px, each side gets
        // 16 and top and bottom get 0.
        lp.setMargins(horizontalSpacing, 0, horizontalSpacing, 0);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.kb_darker);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quickadd, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does not leave directly; it asks first.
                showDiscardDialog();
                break;
            case R.id.save:
                saveItem();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Discard pops one back-stack entry and Cancel does nothing; onOkay checks getActivity because
     * the callback can arrive after the fragment is detached.
     */
    protected void showDiscardDialog() {
        String title = "Discard changes?";
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(title, "Discard", "Cancel");
        confirmDialogFragment.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onOkay() {
                if (getActivity() != null)
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        confirmDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog-discard");
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * The order matters: the progress dialog goes first, then any resumed error dialog, then the
     * new error dialog; after that, every pending request on this manager is cancelled.
     */
    protected void handleRequestFailure(NetworkError networkError) {
        // first, dismiss any running progress dialog
        dismissProgressDialog();
        // second, dismiss any active error dialog
        if (mErrorDialogFragment != null && mErrorDialogFragment.isResumed()) {
            // Records in Crashlytics whether the activity was finishing when the dialog was
            // dismissed.
            Crashlytics.setBool("BaseQuickAddFragment: handleRequestFailure", getActivity()!=null && getActivity().isFinishing());
            mErrorDialogFragment.dismiss();
        }
        // finally, show the new requested dialog
        DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        spiceManager.cancelAllRequests();
    }

    protected void dismissProgressDialog() {
        DevLogger.d(TAG, "dismissProgressDialog()" + (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()));

        // Only a resumed dialog is dismissed; otherwise nothing happens.
        if (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()) {
            DevLogger.d(TAG, "dismissProgressDialog()" + getActivity().isFinishing());
            Crashlytics.setBool("BaseQuickAddFragment: dismissProgressDialog", getActivity() != null && getActivity().isFinishing());
            mProgressDialogFragment.dismiss();
        }
    }

    protected void finishScreenAndNotify(String message) {
        // Pops the back stack and then toasts; getActivity must be non-null here.
        getActivity().getSupportFragmentManager().popBackStack();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

}
