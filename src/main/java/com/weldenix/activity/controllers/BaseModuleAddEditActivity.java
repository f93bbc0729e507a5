/*
 * Abstract base for add/edit screens that split a form across tabbed ViewPager pages. onCreate
 * reads the item id and optional parent objects from the intent, restores the saved page and
 * builds the pager, tabs, progress bar and action bar. onStart starts the SpiceManager and calls
 * the subclass's setupDataAndInitializeUI. When data is ready, prepareUI adds the page fragments
 * and hides the progress bar. Back presses and deletes go through confirm dialogs, server success
 * ends the activity with a result, and document upload state is delegated to a DocumentUploader.
 */
package com.weldenix.activity.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.projects.edit.ProjectEditBillingsFragment;
import com.weldenix.activity.controllers.projects.edit.ProjectEditCustomFieldsFragment;
import com.weldenix.activity.controllers.projects.edit.ProjectEditDescriptionFragment;
import com.weldenix.activity.controllers.projects.edit.ProjectEditMembers;
import com.weldenix.activity.controllers.projects.edit.ProjectEditSettingsFragment;
import com.weldenix.activity.controllers.projects.edit.ProjectEditTagsFragment;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.core.ViewPagerAdapter2;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

public abstract class BaseModuleAddEditActivity extends SecureFragmentActivity implements FragmentPagerAdapterWrapper, SpicedActivity, HostDocumentUploader {
    private static final String TAG = BaseModuleAddEditActivity.class.getSimpleName();
    /**
     * Bundle key that carries the current page position across recreation.
     */
    private static final String KEY_FRAGMENT_POS = "lastfragmentpos";

    public static final String KEY_RESULT_MESSAGE = "message";

    protected ProgressBar mProgressBar;

    /**
     * Holds the upload state that every HostDocumentUploader method below forwards to; it is
     * created in onCreate.
     */
    private DocumentUploader documentUploader;

    /**
     * Shared with fragments through getSpiceManager; it is started in onStart and told to stop in
     * onStop.
     */
    protected SpiceManager spiceManager = new SpiceManager(RestService.class);

    protected int mCurrentPage;
    protected int mId;
    protected EntrySearchResponse mParentEntry;
    protected LeadResponse mParentLead;
    protected Entity mEntity;
    protected int mEntityId;

    /**
     * True from onCreate until prepareUI clears it.
     */
    protected boolean isLoading;

    protected ViewPagerAdapter2 mAdapter;
    /**
     * Tab titles from getContentTitles. Their count decides how many pages prepareUI adds and
     * bounds the neighbour checks while scrolling.
     */
    protected String[] CONTENT;

    /**
     * Page last reported by the pager; it is written to the bundle on save.
     */
    protected int mCurrentPosition;

    protected ErrorDialogFragment mErrorDialogFragment;
    protected ProgressDialogFragment mProgressDialogFragment;
    protected ActionItemVisibility mActionItemVisibilityController;

    private TabLayout tabLayout;

    protected abstract void setupDataAndInitializeUI();
    protected abstract int getIconResId();
    protected abstract int getColorResId();
    protected abstract int getTitleResId();
    protected abstract int getTitleNewResId();
    protected abstract String[] getContentTitles();
    protected abstract void handleConfirmDelete();

    /**
     * Keys are page positions, so prepareUI can pair fragment i with title i; the description page
     * is at 0. Each call builds new fragment instances.
     */
    public SparseArray<Fragment> getFragments() {
        SparseArray<Fragment> fragments = new SparseArray<>();
        fragments.put(1, new ProjectEditMembers());
        fragments.put(2, new ProjectEditSettingsFragment());
        fragments.put(3, new ProjectEditBillingsFragment());
        fragments.put(4, new ProjectEditCustomFieldsFragment());
        fragments.put(5, new ProjectEditTagsFragment());
        fragments.put(0, new ProjectEditDescriptionFragment());

        return fragments;
    }

    /**
     * Guards prepareUI so pages are added to the adapter only once, even if it runs again.
     */
    private boolean fragmentsAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_add_edit);

        isLoading = true;

        Intent i = getIntent();
        // 0 when no primary key is passed, which initUIComponents treats as a new item when
        // choosing the title.
        mId = i.getIntExtra("primary_key", 0);
        mParentEntry = i.getParcelableExtra("parent_entry");
        mParentLead = i.getParcelableExtra("args_lead_parent");
        mEntity = i.getParcelableExtra("args_parent_entity");

        CONTENT = getContentTitles();

        // -1 when no entity id is stored in preferences.
        mEntityId = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_entity_id", -1);
        documentUploader = new DocumentUploader();

        // Only a recreated activity restores the page; a fresh one keeps 0.
        if (savedInstanceState != null)
            mCurrentPage = savedInstanceState.getInt(KEY_FRAGMENT_POS, 0);

        initUIComponents();
    }

    @Override
    public void onStart() {
        // The started check stops a repeated onStart from starting the manager twice, and the
        // manager is started before data setup below.
        if (!spiceManager.isStarted())
            spiceManager.start(this);

        super.onStart();
        // Runs on every start, not only the first, so data setup repeats each time the screen
        // returns.
        setupDataAndInitializeUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_FRAGMENT_POS, mCurrentPosition);
    }

    @Override
    public void onStop() {
        // Mirrors onStart: the manager is stopped before super.onStop.
        if (spiceManager.isStarted())
            spiceManager.shouldStop();

        super.onStop();
        // Hides the keyboard for whichever view holds focus as the screen leaves view.
        ViewHelper.hideSoftKeyboard(getCurrentFocus(), this);
    }

    private void initUIComponents() {
        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 5 keeps up to five pages on each side alive, so with six tabs every form page
        // stays in memory together with its entered values.
        mViewPager.setOffscreenPageLimit(5);

        // Setup adapter
        mAdapter = new ViewPagerAdapter2(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int newPosition, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires repeatedly during a drag, so work happens only when the
                // reported page index changes. For example, settling on page 3 after page 2 clears
                // focus on pages 2 and 4.
                if (newPosition != mCurrentPosition) {
                    mCurrentPosition = newPosition;
                    // The bounds checks keep neighbour indexes within 0..CONTENT.length-1;
                    // clearWidgetFocus ignores a null fragment.
                    if (newPosition > 0) {
                        clearWidgetFocus(mAdapter.getRegisteredFragment(newPosition - 1));
                    }
                    if (newPosition < CONTENT.length - 1) {
                        clearWidgetFocus(mAdapter.getRegisteredFragment(newPosition + 1));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs take their titles from the adapter's page titles.
        tabLayout.setupWithViewPager(mViewPager);

        // Show progress bar until the data is loaded
        mProgressBar = (ProgressBar) findViewById(R.id.pbar);
        mProgressBar.setVisibility(View.VISIBLE);

        ActionBar actionbar = getSupportActionBar();
        // mId of 0 means a new item, so the "new" title is used.
        ViewHelper.configureActionBar(this, actionbar, mId == 0 ? getString(getTitleNewResId()) : getString(getTitleResId()));

        // Zero elevation removes the shadow between the action bar and the tabs below it.
        actionbar.setElevation(0f);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user must confirm discarding changes.
        showDiscardDialog();
    }

    protected void showDiscardDialog() {
        ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstance("Discard changes?", "Discard", "Cancel");
        confirm.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {

            @Override
            public void onOkay() {
                // RESULT_CANCELED tells the caller that nothing was saved.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        confirm.show(getSupportFragmentManager(), "dialog-discard");
    }

    protected void showConfirmDeleteDialog() {
        ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstance("Do you really want to delete this item?", "Delete", "Cancel");
        confirm.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {

            @Override
            public void onOkay() {
                // The subclass carries out the delete; Cancel does nothing.
                handleConfirmDelete();
            }

            @Override
            public void onCancel() {
            }
        });
        confirm.show(getSupportFragmentManager(), "dialog-delete");
    }

    @Override
    public void onPageScrolled(int newPosition) {
        // Only the page position is recorded here.
        if (newPosition != mCurrentPosition) {
            mCurrentPosition = newPosition;
            if (newPosition < CONTENT.length - 1) {
            }
        }
    }

    public void clearWidgetFocus(Fragment fragment) {
        // Only EditFormFragment pages have focus to drop; null and other fragments are ignored.
        if (fragment != null && fragment instanceof EditFormFragment) {
            ((EditFormFragment) fragment).removeFocusFromViews();
        }
    }

    /**
     * isLoading is cleared first so the visibility call below receives true.
     */
    public void prepareUI() {

        isLoading = false;

        if (!fragmentsAdded) {
            SparseArray<Fragment> frags = getFragments();
            for (int i = 0; i < CONTENT.length; i++) {
                // With four titles, fragments 0 to 3 (description, members, settings, billings)
                // are added, and the custom fields and tags fragments are not used.
                mAdapter.addFragment(frags.get(i), CONTENT[i]);
            }

            fragmentsAdded = true;
        }

        // Runs on every call, so a repeated prepareUI still refreshes the pages.
        mAdapter.notifyDataSetChanged();

        mProgressBar.setVisibility(View.GONE);

        // The controller is optional. When a subclass has set it, its active items become visible
        // now that loading is over.
        if (mActionItemVisibilityController != null)
            mActionItemVisibilityController.setVisibility(!isLoading);

        tabLayout.setBackgroundResource(R.color.gray_primary_bg);
    }


    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    protected void dismissProgressDialog() {
        // Only a resumed dialog is dismissed; the Crashlytics flag records whether the activity
        // was finishing at that moment.
        if (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()) {
            Crashlytics.setBool("BaseModuleAddEditActivity: dismissProgressDialog", isFinishing());
            mProgressDialogFragment.dismiss();
        }
    }

    /**
     * Clears the progress dialog and any error dialog already showing before a new network error
     * is shown, then cancels all pending requests.
     */
    protected void handleRequestFailure(NetworkError networkError) {
        dismissProgressDialog();
        if (mErrorDialogFragment != null && mErrorDialogFragment.isResumed()) {
            Crashlytics.setBool("BaseModuleAddEditActivity: handleRequestFailure", isFinishing());
            mErrorDialogFragment.dismiss();
        }
        DialogUtil.showNetworkErrorDialog(networkError, this);
        spiceManager.cancelAllRequests();
    }

    protected void finishScreenAndNotify(String msg, Intent callerData) {
        // The result is set before finish so the caller receives it.
        setResult(RESULT_OK, callerData);
        finish();

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void setServerSuccess(String msg, boolean isDeleteDone) {
        dismissProgressDialog();

        Intent intent = null;

        // Only a delete attaches data, an "item-delete" extra set to true; other successes return
        // RESULT_OK with a null intent.
        if (isDeleteDone) {
            intent = new Intent();
            intent.putExtra("item-delete", true);
        }

        finishScreenAndNotify(msg, intent);
    }

    /**
     * This and the following methods forward to documentUploader, so they rely on onCreate having
     * run.
     */
    @Override
    public int getFieldId() {
        return documentUploader.getFieldId();
    }

    @Override
    public Document.DocumentRequestType getDocumentRequestType() {
        return documentUploader.getDocumentRequestType();
    }

    @Override
    public void setFieldId(int id) {
        documentUploader.setFieldId(id);
    }

    @Override
    public void setDocumentType(Document.DocumentRequestType type) {
        documentUploader.setDocumentType(type);
    }

    @Override
    public void setDocEntryId(int id) {
        documentUploader.setDocEntryId(id);
    }

    @Override
    public void setDocName(String name) {
        documentUploader.setDocName(name);
    }

    @Override
    public void setDocLength(int length) {
        documentUploader.setDocLength(length);
    }

    @Override
    public int getDocEntryId() {
        return documentUploader.getDocEntryId();
    }

    @Override
    public String getDocName() {
        return documentUploader.getDocName();
    }

    @Override
    public int getDocLength() {
        return documentUploader.getDocLength();
    }

    @Override
    public void queueDoc(Document doc) {
        documentUploader.queueDoc(doc);
    }

    @Override
    public Document dequeueDoc() {
        return documentUploader.dequeueDoc();
    }

    @Override
    public void setTargetEntryIdOfPendingDocs(int id) {
        documentUploader.setTargetEntryIdOfPendingDocs(id);
    }
}
