/*
 * Shows one timesheet entry as a card above a two-page pager holding details and custom fields. On
 * start it reuses the Event already loaded unless a reload is flagged. Otherwise performRequests
 * fires two requests at once, one for the timesheet activities and one for the entry, and both
 * share one latch. FullEventRequestListener hands the result back through displayEvent or
 * showError. displayEvent copies the matching activity name into the Event before initCard and
 * initPager draw it, and every pager page receives that same Event as a parcelable argument.
 */
package com.weldenix.activity.controllers.timesheets.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.TimesheetCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.tasks.view.ViewTimesheetDetailsFragment;
import com.weldenix.activity.controllers.timesheets.TimesheetsFragment;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.core.ScrollTabHolderFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.listeners.FullEventRequestListener;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.EventRequest;
import com.weldenix.activity.network.requests.TimesheetActivitiesRequest;
import com.weldenix.activity.util.DebugUtil;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.MiscUtils;
import com.weldenix.activity.widgets.GridViewDialogFragment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Timesheet details controller.
 */
public class ViewTimesheetFragment extends BaseModuleViewFragment implements FullEventRequestListener.EventPresenter {
    private DebugUtil mDebugUtil;
    private static final String TAG = "ViewTimesheetFragment";

    /**
     * Loaded entry. It stays null until displayEvent gets a non-null Event, and onStart treats
     * null as "must load".
     */
    private Event mTimesheet;

    /**
     * Active activities from the last successful activities request, looked up by id in
     * displayEvent. The list is created empty in onCreate.
     */
    private ArrayList<TimesheetActivity> mTimesheetActivities;
    /**
     * Pager positions used by getItem. The titles in getViewPagerTitle are listed in the same
     * order: details first, then custom fields.
     */
    private static final int VIEW_PAGER_DETAILS = 0;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
    public static final int REQUEST_EDIT = 1;
    /**
     * Shared with EventRequest. It is created in performRequests, so it is null before the first
     * load.
     */
    private CountDownLatch latch;

    public static ViewTimesheetFragment newInstance(int id, CalendarView calendarView) {
        ViewTimesheetFragment fragment = new ViewTimesheetFragment();

        Bundle args = new Bundle();
        args.putInt("entry_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getViewPagerTitle() {
        CONTENT = new String[]{getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields)};
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_timesheet_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.timesheet;
    }


    @Override
    public int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_timesheets;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new TimesheetsFragment();
    }

    @Override
    protected int getNavDrawerPosition() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTimesheetActivities = new ArrayList<>();

        mDebugUtil = new DebugUtil();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.orange_darker);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The add item may be absent from the inflated menu, hence the null check. When it is
        // present it is hidden on this screen.
        MenuItem addItem = menu.findItem(R.id.add);
        if (addItem != null) {
            addItem.setVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A cached entry with no pending reload is redrawn from memory without any network call.
        if (mTimesheet != null && !mShouldReload) {
            initCard();
            initPager();
        } else {
            // The flag is cleared before loading so the next onStart reuses the fresh result
            // instead of loading again.
            mShouldReload = false;
            performRequests();
        }
    }

    /**
     * Each load gets a fresh single-count latch. The activities listener releases it after
     * mTimesheetActivities is refilled or the request fails, and the event request is given the
     * same latch.
     * displayEvent needs that list to resolve the activity name.
     */
    private void performRequests() {
        mDebugUtil.startDurationTracking();
        latch = new CountDownLatch(1);
        resetView();
        TimesheetActivitiesRequest timesheetRequest = new TimesheetActivitiesRequest();
        spiceManager.execute(timesheetRequest, new TimesheetActivitiesRequestListener());
        EventRequest request = new EventRequest(mId, latch);
        FullEventRequestListener listener = new FullEventRequestListener(spiceManager);
        // This fragment is the EventPresenter, so the listener reports back through displayEvent,
        // showError and getContext.
        listener.setListener(this);
        spiceManager.execute(request, listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.add: {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Any dialog still shown under the "dialog" tag is removed in the same
                // transaction, so at most one is visible. Adding the transaction to the back stack
                // lets Back undo it.
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // The dialog is built from the entry's Journal calendar view, so mTimesheet must
                // already be loaded.
                GridViewDialogFragment.newInstance(mTimesheet.extractCalendarView(ECalendarDataType.Journal.getType()).extractEntry()).show(ft, "dialog");
                break;
            }
            case R.id.edit: {
                Intent intent = new Intent(getActivity(), TimesheetAddEditActivity.class);
                // The edit screen gets the entry id as "primary_key", and its result returns with
                // request code Constants.REQUEST_EDIT_ITEM.
                intent.putExtra("primary_key", mId);
                startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Position 1 gives the custom fields page, while 0 and any other position give the details
        // page.
        switch (position) {
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ViewTimesheetCustomFieldsFragment();
                break;
            case VIEW_PAGER_DETAILS:
            default:
                fragment = new ViewTimesheetDetailsFragment();
                break;
        }
        Bundle args = new Bundle();
        // Every page gets the current mTimesheet under the key ViewTimesheetCustomFieldsFragment
        // reads. It also gets its own index, which ScrollTabHolderFragment.onCreate reads back.
        args.putParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event", mTimesheet);
        args.putInt(ScrollTabHolderFragment.ARG_VIEWPAGER_INDEX,
                position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void displayEvent(Event event) {
        // A null Event sends the user back to the timesheets list instead of drawing anything.
        if (event == null) {
            notifyAndRedirectToListFragment(getActivity(), new TimesheetsFragment());
        } else {
            mTimesheet = event;
            TimesheetActivity tAct = null;
            // The scan has no break, so with duplicate ids the last match wins. For example,
            // activities with ids 4 and 7 and an event activity of 7 give the name of id 7. An
            // empty list leaves the activity name untouched.
            for (TimesheetActivity act : mTimesheetActivities) {
                if (act.getId() == event.getActivity()) {
                    tAct = act;
                }
            }
            if (tAct != null) {
                mTimesheet.setActivityName(tAct.getName());
            }
            // The card and pager are built only after mTimesheet is set, because both read it.
            mDebugUtil.stopDurationTracking();
            initCard();
            initPager();
        }
    }

    @Override
    public void showError(NetworkError networkError) {
        // Only a missing connection keeps the user here with a network dialog. Any other error
        // leaves for the list.
        if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
            DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        } else {
            notifyAndRedirectToListFragment(getActivity(), new TimesheetsFragment());
        }
    }

    @Override
    public void showError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which is null while the fragment is detached.
        return getActivity();
    }

    // list of other activities
    private class TimesheetActivitiesRequestListener extends BasePendingRequestListener<TimesheetActivity.List> {
        public TimesheetActivitiesRequestListener() {
            super(ViewTimesheetFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Counting down on failure as well as success releases the latch on either outcome. On
            // failure the list keeps whatever it held before, so displayEvent may find no name.
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(TimesheetActivity.List results) {
            // Only what MiscUtils.getActiveActivities returns is kept. A null return leaves the
            // list empty after the clear.
            TimesheetActivity.List activeActivities = MiscUtils.getActiveActivities(results);
            mTimesheetActivities.clear();
            if (activeActivities != null) {
                mTimesheetActivities.addAll(activeActivities);
            }
            latch.countDown();
        }
    }

    /**
     * Needs mTimesheet to be non-null. onStart and displayEvent call this only after that holds.
     */
    private void initCard() {
        TimesheetCardInflater cardInflater = new TimesheetCardInflater(false, true, spiceManager);
        CalendarView calendarView = mTimesheet.extractCalendarView(ECalendarDataType.Journal.getType());
        cardInflater.initView(calendarView, mCardView, getActivity());
    }
}
