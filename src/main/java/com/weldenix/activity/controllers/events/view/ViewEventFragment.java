/*
 * Top-level screen for one event: it loads the event and the entity's calendars through
 * spiceManager, then builds the header card and a four-page pager of details, custom fields,
 * activity stream and discussions. onStart reuses an already loaded event unless a reload was
 * requested, in which case it starts both requests again. FullEventRequestListener reports back
 * through the EventPresenter methods displayEvent and showError. The calendars listener refills
 * mCalendarList and counts down the latch that was handed to EventRequest. getItem gives every
 * page the event under a shared key plus its pager index; only the details page also gets the
 * calendar list.
 */
package com.weldenix.activity.controllers.events.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.EventCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.events.EventsFragment;
import com.weldenix.activity.controllers.events.edit.EventAddEditActivity;
import com.weldenix.activity.controllers.tasks.view.ViewTaskActivityStreamFragment;
import com.weldenix.activity.controllers.tasks.view.ViewTaskDiscussionsFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.listeners.FullEventRequestListener;
import com.weldenix.activity.data.network.requests.CalendarsRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.network.requests.EventRequest;
import com.weldenix.activity.util.DebugUtil;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ViewEventFragment extends BaseModuleViewFragment implements FullEventRequestListener.EventPresenter {
    public static final int REQUEST_EDIT = 1;

    /**
     * Page positions for getItem, in the same order as the titles built in getViewPagerTitle.
     */
    private static final int VIEW_PAGER_DETAILS = 0;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
    private static final int VIEW_PAGER_ACTIVITY_STREAM = 2;
    private static final int VIEW_PAGER_DISCUSSIONS = 3;

    private static final String TAG = ViewEventFragment.class.getSimpleName();

    /**
     * The loaded event; null until displayEvent receives a non-null one.
     */
    private Event mTask;
    /**
     * Created once in onCreate and afterwards only cleared and refilled in place, so the same list
     * instance is handed to the details page.
     */
    private ArrayList<VeetroCalendar> mCalendarList;

    private CalendarView mCalendarView;
    private DebugUtil mDebugUtil;

    /**
     * A new single-count latch is made for every performRequests call and passed to EventRequest;
     * the calendars listener counts it down.
     */
    private CountDownLatch latch;

    /**
     * Only the ID is stored in the arguments, under entry_id.
     */
    public static ViewEventFragment newInstance(int id, CalendarView calendarView) {
        ViewEventFragment fragment = new ViewEventFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getViewPagerTitle() {
        // Title order must match the VIEW_PAGER_* positions so each tab label fits the fragment
        // getItem returns.
        CONTENT = new String[]{
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.activity_stream),
                getResources().getString(R.string.discussions)};
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_event_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.event;
    }

    @Override
    public int getColorResId() {
        return R.color.yellow_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_events;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new EventsFragment();
    }

    @Override
    protected int getNavDrawerPosition() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCalendarList = new ArrayList<VeetroCalendar>();
        mDebugUtil = new DebugUtil();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With an event already loaded and no reload flag set, the card and pager are rebuilt from
        // memory without a network call. Otherwise the flag is cleared before requesting, so the
        // next start can reuse the result.
        if (mTask != null && !mShouldReload) {
            initCard();
            initPager();
        } else {
            mShouldReload = false;
            performRequests();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.yellow_darker);
    }

    private void performRequests() {
        // Tracking started here is stopped in displayEvent, and only when a non-null event
        // arrives.
        mDebugUtil.startDurationTracking();
        // A fresh latch stops a countdown from an earlier load from carrying over to this one.
        latch = new CountDownLatch(1);
        resetView();

        // perform the get the calendars
        CalendarsRequest calendarsRequest = new CalendarsRequest(mEntityId);
        // The calendars result is cached under the request's own key and duration.
        spiceManager.execute(calendarsRequest, calendarsRequest.getCacheKey(), calendarsRequest.getCacheDuration(), new CalendarsRequestListener());

        // perform the get the event details
        EventRequest request = new EventRequest(mId, latch);
        // The listener reports back through this fragment's EventPresenter methods.
        FullEventRequestListener fullEventRequestListener = new FullEventRequestListener(spiceManager);
        fullEventRequestListener.setListener(this);
        spiceManager.execute(request, fullEventRequestListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.add:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Removing any existing fragment tagged dialog in the same transaction keeps at
                // most one such dialog. The back-stack entry lets Back undo the transaction.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                GridViewDialogFragment createAttachmentDialogFragment = GridViewDialogFragment.newInstance(mTask.extractCalendarView(ECalendarDataType.Event.getType()).extractEntry());
                // DialogFragment.show commits the transaction built above.
                createAttachmentDialogFragment.show(ft, "dialog");
                break;
            case R.id.edit:
                Intent i = new Intent(getActivity(), EventAddEditActivity.class);
                // The edit screen gets the event ID under primary_key, and its result comes back
                // with Constants.REQUEST_EDIT_ITEM.
                i.putExtra("primary_key", mId);
                startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                break;
            default:
                // Any other item goes to the base class, whose return value is passed on.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Called on the {@link com.weldenix.activity.controllers.BaseViewPagerFragment} when creating the item for the ViewPager.
     *
     * @param position the position
     * @return the fragment for the position
     */
    @Override
    public Fragment getItem(int position) {
        Fragment viewFragment;
        // Each page gets its own bundle, so arguments are never shared between pages.
        Bundle bundle = new Bundle();
        switch (position) {
            case VIEW_PAGER_CUSTOM_FIELDS:
                viewFragment = new ViewEventCustomFieldsFragment();
                break;
            case VIEW_PAGER_ACTIVITY_STREAM:
                viewFragment = new ViewTaskActivityStreamFragment();
                break;
            case VIEW_PAGER_DISCUSSIONS:
                viewFragment = new ViewTaskDiscussionsFragment();
                break;
            case VIEW_PAGER_DETAILS:
            // Any unknown position also falls through to the details page.
            default:
                viewFragment = new ViewEventDetailsFragment();
                bundle.putParcelableArrayList(ViewEventDetailsFragment.ARGS_KEY_CALENDAR_LIST, mCalendarList);
                break;
        }
        // Every page, not only details, receives the event under this key.
        bundle.putParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event", mTask);
        bundle.putInt("viewpager-index", position);
        viewFragment.setArguments(bundle);
        return viewFragment;
    }

    @Override
    public void onPageScrolled(int newPosition) {
    }

    /**
     * The {@link com.weldenix.activity.data.network.listeners.FullEventRequestListener.EventPresenter} was called to
     * display the event information. The UI will be initiated.
     *
     * @param event the event.
     */
    @Override
    public void displayEvent(Event event) {
        // A null event sends the user back to the events list instead of building the card.
        if (event == null) {
            notifyAndRedirectToListFragment(getActivity(), new EventsFragment());
        } else {
            mTask = event;
            mDebugUtil.stopDurationTracking();
            initCard();
            initPager();
        }
    }

    /**
     * The {@link com.weldenix.activity.data.network.listeners.FullEventRequestListener.EventPresenter} was called to
     * indicate that the event could not be retrieved. A dialog will be displayed to the user indicating the error.
     *
     * @param networkError the error type.
     */
    @Override
    public void showError(NetworkError networkError) {
        // With no connection, the user stays here and sees an error dialog; any other error type
        // redirects to the events list.
        if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
            DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        } else {
            notifyAndRedirectToListFragment(getActivity(), new EventsFragment());
        }
    }

    @Override
    public void showError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        // Part of the EventPresenter contract; the hosting activity serves as the context.
        return getActivity();
    }

    /**
     * Creates an {@link com.weldenix.activity.adapters.inflaters.EventCardInflater} to inflate the card view inside
     * the {@link com.weldenix.activity.controllers.BaseViewPagerFragment} modules.
     */
    private void initCard() {
        EventCardInflater cardInflater = new EventCardInflater(true, true, spiceManager);
        // The extracted calendar view is kept in a field and bound into the inherited card view.
        mCalendarView = mTask.extractCalendarView(ECalendarDataType.Event.getType());
        cardInflater.initView(mCalendarView, mCardView, getActivity());
    }

    private class CalendarsRequestListener extends BasePendingRequestListener<VeetroCalendar.List> {
        public CalendarsRequestListener() {
            super(ViewEventFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, ViewEventFragment.this.getActivity());
        }

        @Override
        public void onRequestSuccess(VeetroCalendar.List result) {
            // Clearing first replaces earlier calendars; a null or empty result leaves the list
            // empty.
            mCalendarList.clear();
            if (result != null && result.size() > 0) {
                mCalendarList.addAll(result);
            }
            // Counting down after the list is filled means a thread whose await on this latch
            // returns sees the updated list.
            latch.countDown();
        }
    }
}
