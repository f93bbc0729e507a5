package com.weldenix.activity.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Globals;
import com.weldenix.activity.R;
import com.weldenix.activity.models.DateSummary;
import com.weldenix.activity.models.UnreadItemsSummary;
import com.weldenix.activity.network.holders.MarkReadRequest;
import com.weldenix.activity.network.holders.MarkReadRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.ViewHistoryCardView;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

import java.util.List;

public class UpdatedEntriesFragment extends BaseModuleListFragment {
    private static final String TAG = UpdatedEntriesFragment.class.getSimpleName();

    public static final String EXTRA_UPDATED_ENTRIES = "updated-entries";
    private UnreadItemsSummary mUnreadItemSummary;
    private UpdatedEntriesAdapter adapter;
    private ProgressDialogFragment mProgressDialogFragment;

    @Override
    protected int getTitleResId() {
        return R.string.dashboard_new;
    }

    @Override
    protected int getIconResId() {
        return Globals.getInstance().getNavIcon(mUnreadItemSummary.getType());
    }

    @Override
    protected int getColorResId() {
        return Globals.getInstance().getColor(mUnreadItemSummary.getType());
    }

    @Override
    protected void refreshDataViewSwipe() {
        // do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mUnreadItemSummary = getArguments().getParcelable(EXTRA_UPDATED_ENTRIES);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.mark_read, menu);
    }

    @Override
    protected void initUI() {
        listView = (ListView) getView().findViewById(R.id.list);
        if (adapter == null) {
            adapter = new UpdatedEntriesAdapter();
        }
        listView.setAdapter(adapter);
    }

    @Override
    protected int getNavDrawerPosition() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.upcoming_events_list, container, false);
    }

    public static Fragment newInstance(final UnreadItemsSummary unreadItemsSummary) {
        final UpdatedEntriesFragment fragment = new UpdatedEntriesFragment();
        final Bundle args = new Bundle();
        args.putParcelable(UpdatedEntriesFragment.EXTRA_UPDATED_ENTRIES, unreadItemsSummary);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack(null, 0);
                break;
            case R.id.mark_all_read:
                showConfirmMarkAllRead();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    private void showConfirmMarkAllRead() {
        final ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance("Mark all read", "Mark all read", "Cancel");
        // ask the user to confirm before marking everything as read
        confirmDialogFragment.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {

            @Override
            public void onOkay() {
                markAllAsRead();
            }

            @Override
            public void onCancel() {

            }
        });
        confirmDialogFragment.show(getFragmentManager(), "dialog-delete");
    }

    private void markAllAsRead() {
        mProgressDialogFragment = ProgressDialogFragment.newInstance("Loading", "Marking all as read");
        mProgressDialogFragment.show(getFragmentManager(), "progress-dialog");

        List<DateSummary> unreadItems = mUnreadItemSummary.getItems();
        for (DateSummary unreadItem : unreadItems) {
            final MarkReadRequestHolder markReadRequestHolder = new MarkReadRequestHolder(unreadItem.getPrimaryKey());
            final MarkReadRequest markReadRequest = new MarkReadRequest(markReadRequestHolder);
            spiceManager.execute(markReadRequest, new MarkReadRequestListener());
        }

    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.mark_all_read);
        if (mUnreadItemSummary != null) {
            item.setVisible(!mUnreadItemSummary.isEmpty());
        } else {
            item.setVisible(false);
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()) {
            Crashlytics.setBool(TAG + ": dismissProgressDialog", (getActivity() != null && getActivity().isFinishing()));
            mProgressDialogFragment.dismiss();
        }
    }

    private class MarkReadRequestListener implements RequestListener<ResponseHolder> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Toast.makeText(getActivity(), "Failed to mark all as read",Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }

        @Override
        public void onRequestSuccess(ResponseHolder responseHolder) {
            Toast.makeText(getActivity(), "Successfully marked all as read",Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
            mUnreadItemSummary = new UnreadItemsSummary();
            adapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    }

    class UpdatedEntriesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUnreadItemSummary != null && mUnreadItemSummary.getItems() != null ? mUnreadItemSummary.getItems().size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return mUnreadItemSummary.getItems().get(position);
        }

        @Override
        public long getItemId(final int position) {
            return mUnreadItemSummary.getItems().get(position).getPrimaryKey();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHistoryCardView customView = (ViewHistoryCardView) convertView;

            if (customView == null) {
                customView = ViewHistoryCardView.inflate(parent);
            }

            final DateSummary dateSummary = (DateSummary) getItem(position);
            customView.bind(dateSummary);
            customView.setOnCardClickListener(new ViewHistoryCardView.CardClickListener() {
                @Override
                public void onClick(final int primaryKey, final int type) {
                    ViewHelper.launchViewFragment(primaryKey, type, getActivity());
                    removeItem(primaryKey);
                }
            });
            return customView;
        }

        private void removeItem(final int primaryKey) {
            for (int i = 0; i < mUnreadItemSummary.getItems().size(); i++) {
                final DateSummary dateSummary = mUnreadItemSummary.getItems().get(i);
                if (dateSummary.getPrimaryKey() == primaryKey) {
                    mUnreadItemSummary.getItems().remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    }
}
