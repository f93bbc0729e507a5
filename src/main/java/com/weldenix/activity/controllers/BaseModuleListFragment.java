/*
 * Abstract base for list screens with swipe-to-refresh that also downloads attachments when they
 * are clicked. onCreate flags data for reload, tells a MainActivity host which drawer entry is
 * current, and reuses the host's SpiceManager when the host provides one. onViewCreated wires the
 * swipe layout, lets the subclass build its UI and then styles the action bar. The first visible
 * row is saved in onStop and restored in onResume. An OK result from an edit screen raises
 * mShouldReload again.
 */
package com.weldenix.activity.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.CardInflater;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.util.ViewHelper;

public abstract class BaseModuleListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, CardInflater.AttachmentClickListener {
    private static final String TAG = BaseModuleListFragment.class.getSimpleName();

    public static final int REQUEST_EDIT = 1;
    protected SwipeRefreshLayout mSwipeLayout;
    protected ErrorDialogFragment mErrorDialogFragment;
    protected ListView listView;

    protected SpiceManager spiceManager;
    /**
     * Raised in onCreate and again when an edit returns successfully.
     */
    protected boolean mShouldReload;

    /**
     * Row position kept from onStop to onResume so the list reopens where it was.
     */
    protected int mFirstVisibleItemPos;

    private DownloadManager mDownloadManager;
    private long mDownlaodReference;
    /**
     * Remembered from the last attachment click for downloadItem.
     */
    private String editUrl,fileName;


    protected abstract int getNavDrawerPosition();
    protected abstract int getIconResId();
    protected abstract int getColorResId();
    protected abstract int getTitleResId();
    protected abstract void initUI();
    protected abstract void refreshDataViewSwipe();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShouldReload = true;

        if (isAdded() && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setPosition(getNavDrawerPosition());

        // The host's manager is reused when the host is a SpicedActivity; otherwise the fragment
        // builds its own.
        if (getActivity() instanceof SpicedActivity)
            spiceManager = ((SpicedActivity) getActivity()).getSpiceManager();
        else
            spiceManager = new SpiceManager(RestService.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The started check matters when the manager is shared, because the host activity may
        // already have started it.
        if (!spiceManager.isStarted())
            spiceManager.start(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listView != null)
            listView.setSelection(mFirstVisibleItemPos);
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted())
            spiceManager.shouldStop();

        super.onStop();

        if (listView != null) {
            // Saved after super.onStop so onResume can scroll back to this row.
            mFirstVisibleItemPos = listView.getFirstVisiblePosition();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.module_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup swipe container
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Layouts without the swipe container skip the refresh wiring.
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setColorSchemeResources(ViewHelper.getThemeResourceId(getActivity(), R.attr.colorAccent));
        }

        // initUI runs after the swipe layout is found and before the action bar setup.
        initUI();
        super.initActionBar(getTitleResId(), getColorResId(), getIconResId());
    }

    @Override
    public void onRefresh() {
        refreshDataViewSwipe();
    }


    @Override
    public void onAttachmentClicked(String editUrl, String filename) {
        fileName = filename;
        this.editUrl = editUrl;
        // From API 23 on, storage writes need a runtime grant; older versions download at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // When the permission is missing, no download starts here, and the request result
                // goes to the host activity.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                SecuritySingleton security = SecuritySingleton.get();
                security.setExceptionalCase();
            } else
                downloadItem();
        } else
            downloadItem();
    }

    private void downloadItem() {
        // Nothing happens when either the file name or the URL is null or empty.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(editUrl)) return;

        Toast.makeText(getActivity(), "Downloading " + fileName, Toast.LENGTH_SHORT).show();

        mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(editUrl));
        request.setTitle(fileName);
        request.setDescription("Downloading");
        request.allowScanningByMediaScanner();
        // Creates the public Downloads folder if it is missing, so the destination below exists.
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        }

        // The file is saved under its given name in the public Downloads folder, and the system
        // notification stays after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns the system's id for this download.
        mDownlaodReference = mDownloadManager.enqueue(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful REQUEST_EDIT_ITEM result flags a reload; cancelled edits leave the
        // flag unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_EDIT_ITEM) {
            mShouldReload = true;
        }
    }
}
