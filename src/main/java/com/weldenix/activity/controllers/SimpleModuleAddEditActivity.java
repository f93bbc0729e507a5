/*
 * Base screen for adding or editing one record, leaving data loading, the form fragment and
 * deletion to subclasses. onCreate reads the record key and parent objects from the launching
 * intent plus the stored entity id, shows the progress bar and picks a new or edit title. onStart
 * starts the RoboSpice manager and then calls setupDataAndInitializeUI; once data is ready a
 * subclass calls prepareUI, which ends the loading state and builds the fragment. Leaving goes
 * through a discard confirmation, setServerSuccess or handleRequestFailure, and deletion goes
 * through a confirmation that hands off to handleConfirmDelete.
 */
package com.weldenix.activity.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

public abstract class SimpleModuleAddEditActivity extends SecureFragmentActivity {
    public static final String KEY_RESULT_MESSAGE = "message";

    private static final String TAG = SimpleModuleAddEditActivity.class.getSimpleName();

    protected ActionItemVisibility mActionItemVisibilityController;

    protected Entity mEntity;

    /**
     * mId is 0 when the intent has no primary_key extra, which marks a new record; mEntityId is -1
     * when no entity id is stored in preferences.
     */
    protected int mId, mEntityId;

    protected EntrySearchResponse mParentEntry;

    protected LeadResponse mParentLead;

    protected ProgressBar mProgressBar;

    protected ErrorDialogFragment mErrorDialogFragment;

    /**
     * True from onCreate until prepareUI runs; action items are shown only after it clears.
     */
    protected boolean isLoading;

    protected ProgressDialogFragment mProgressDialogFragment;

    /**
     * Started in onStart and asked to stop in onStop, so requests run only while the screen is
     * started.
     */
    protected SpiceManager spiceManager = new SpiceManager(RestService.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_edit_simple);
        isLoading = true;

        final Intent intent = getIntent();
        mId = intent.getIntExtra("primary_key", 0);
        mParentEntry = intent.getParcelableExtra("parent_entry");

        mParentLead = intent.getParcelableExtra("args_lead_parent");
        mEntity = intent.getParcelableExtra("args_parent_entity");

        //retrieve current entityId
        mEntityId = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_entity_id", -1);

        initUIComponents();
    }

    @Override
    public void onStart() {
        // onStart runs again after each return to the foreground, so the manager is started only
        // if it is not already running.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        super.onStart();

        // Called on every start, after the manager is running, so subclasses can issue requests
        // here; it runs again each time the screen comes back.
        setupDataAndInitializeUI();
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) spiceManager.shouldStop();
        super.onStop();
    }

    protected abstract void setupDataAndInitializeUI();

    protected abstract void initFragment();

    protected abstract int getTitleResId();

    protected abstract int getTitleNewResId();

    protected abstract int getColorResId();

    protected abstract int getIconResId();

    /**
     * Invoked only when the user confirms the dialog opened by showConfirmDeleteDialog.
     */
    protected abstract void handleConfirmDelete();

    private void initUIComponents() {
        mProgressBar = (ProgressBar) findViewById(R.id.pbar);
        mProgressBar.setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();

        // For example, a launch without primary_key gives mId 0 and the getTitleNewResId title;
        // any other key shows the getTitleResId title.
        ViewHelper.configureActionBar(this, actionBar,
                mId == 0 ? getString(getTitleNewResId()) : getString(getTitleResId()));
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user must confirm discarding first.
        showDiscardDialog();
    }

    protected void showDiscardDialog() {

        ConfirmDialogFragment discardDialog = ConfirmDialogFragment.newInstance("Discard changes?", "Discard", "Cancel");

        discardDialog.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public void onOkay() {
                // Confirming discards by returning RESULT_CANCELED to the caller; choosing Cancel
                // keeps the screen open.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onCancel() {
                //do nothing.
            }
        });
        discardDialog.show(getSupportFragmentManager(), "dialog-discard");
    }

    public void clearWidgetFocus(Fragment f){
        // Null and fragments other than EditFormFragment are ignored.
        if(f != null && f instanceof EditFormFragment){
            ((EditFormFragment)f).removeFocusFromViews();
        }
    }

    public void prepareUI(){
        // The flag is cleared before the fragment is built, so the visibility call below always
        // passes true.
        isLoading = false;

        initFragment();

        if (mActionItemVisibilityController != null) {
            mActionItemVisibilityController.setVisibility(!isLoading);
        }
    }


    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    protected void dismissProgressDialog() {
        // Only a dialog that is currently resumed is dismissed; a null or not yet shown dialog is
        // left alone. The Crashlytics key records whether the activity was finishing at that
        // moment.
        if (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()) {
            Crashlytics.setBool("SimpleModuleAddEditActivity: dismissProgressDialog", isFinishing());

            mProgressDialogFragment.dismiss();
        }
    }

    /**
     * Closes the progress dialog and any error dialog already showing before opening a new network
     * error dialog, then cancels every pending request on the manager.
     */
    protected void handleRequestFailure(NetworkError spiceException) {
        dismissProgressDialog();
        if (mErrorDialogFragment != null && mErrorDialogFragment.isResumed()) {
            Crashlytics.setBool("SimpleModuleAddEditActivity: mErrorDialogFragment", isFinishing());

            mErrorDialogFragment.dismiss();
        }
        DialogUtil.showNetworkErrorDialog(spiceException, this);
        spiceManager.cancelAllRequests();
    }

    protected void finishScreenAndNotify(String message, Intent data) {
        // data may be null; the toast is shown after finish because finish only schedules teardown
        // and the context stays usable.
        this.setResult(Activity.RESULT_OK, data);
        finish();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void setServerSuccess(String message, boolean isItemDeleted) {
        dismissProgressDialog();
        Intent data = null;
        // Only a deletion attaches data: an item-delete extra set to true lets the caller tell a
        // delete from a save, which returns null data.
        if (isItemDeleted) {
            data = new Intent();
            data.putExtra("item-delete", true);
        }
        finishScreenAndNotify(message, data);
    }

    /**
     * Asks for confirmation and calls handleConfirmDelete only on Delete; Cancel does nothing.
     */
    protected void showConfirmDeleteDialog() {
        ConfirmDialogFragment deleteDialog = ConfirmDialogFragment.newInstance("Do you really want to delete this item?", "Delete", "Cancel");

        deleteDialog.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public void onOkay() {
                handleConfirmDelete();
            }

            @Override
            public void onCancel() {
                //do nothing.
            }
        });
        deleteDialog.show(getSupportFragmentManager(), "dialog-delete");
    }
}
