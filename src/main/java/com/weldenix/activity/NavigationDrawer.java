/*
 * Builds the navigation drawer's item list, binds it to a ListView, and connects the drawer's
 * clicks and open/close events to caller-supplied listeners. Titles and icons come from two
 * parallel resource-id arrays indexed by the NAV_ constants, and initNavDrawerItems turns them
 * into NavDrawerItem objects for NavDrawerListAdapter. Row taps close the drawer and then go to
 * NavigationItemClickListener.onItemClick; quick-add taps from the adapter go to onQuickAddClick.
 * An ActionBarDrawerToggle registered on the DrawerLayout watches the slide offset, switches the
 * translucent status-bar flag and forwards open/close to NavDrawerListener. All views come from
 * the five-argument constructor, so that constructor must run before any other method;
 * syncToggleState and syncConfigurationChanged let the hosting activity pass its own events to the
 * toggle.
 */
package com.weldenix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.weldenix.activity.adapters.NavDrawerListAdapter;
import com.weldenix.activity.models.NavDrawerItem;

import java.util.ArrayList;

/**
 * Here we setup the navigation drawer and create a list adapter with values
 */
public class NavigationDrawer {

    /**
     * Positions in the drawer list. initNavDrawerItems adds items in this order, so each constant
     * is also the index into NAV_TITLES and NAV_ICONS, and a position passed to onItemClick can be
     * compared with these values. The two arrays must keep the same order.
     */
    public static final int NAV_DASHBOARD = 0;
    public static final int NAV_CONTACTS = 1;
    public static final int NAV_EVENTS = 2;
    public static final int NAV_TIMESHEETS = 3;
    public static final int NAV_DISCUSSIONS = 4;
    public static final int NAV_NOTES = 5;
    public static final int NAV_LEADS = 6;
    public static final int NAV_CASES = 7;
    public static final int NAV_TASKS = 8;
    public static final int NAV_PROJECTS = 9;
    public static final int NAV_EXPENSES = 10;
    public static final int NAV_KB = 11;
    public static final int NAV_SETTINGS = 12;
    public static final int NAV_FEEDBACK = 13;

    @SuppressWarnings("unused")
    private static final String TAG = NavigationDrawer.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerLinear;
    private ListView drawerListView;
    private Context mContext;

    /**
     * String resource ids in NAV_ constant order. They are resolved to text once, in
     * initNavDrawerItems.
     */
    private int[] NAV_TITLES = {
            R.string.dashboard,
            R.string.contacts,
            R.string.events,
            R.string.timesheets,
            R.string.discussions,
            R.string.notes,
            R.string.leads,
            R.string.cases,
            R.string.tasks,
            R.string.projects,
            R.string.expenses,
            R.string.kb,
            R.string.settings,
            R.string.feedback
    };

    /**
     * Drawable resource ids, one per NAV_ constant and in the same order as NAV_TITLES.
     */
    private final int[] NAV_ICONS = {
            R.drawable.ic_nav_dashboard,    // dashboard
            R.drawable.ic_nav_contacts,     // contacts
            R.drawable.ic_nav_events,       // events
            R.drawable.ic_nav_timesheets,   // timesheet
            R.drawable.ic_nav_discussion,   // discussion
            R.drawable.ic_nav_notes,        // notes
            R.drawable.ic_nav_leads,        // leads
            R.drawable.ic_nav_cases,        // cases
            R.drawable.ic_nav_tasks,        // tasks
            R.drawable.ic_nav_projects,     // projects
            R.drawable.ic_nav_finances,     // finances
            R.drawable.ic_nav_kb,           // kb
            R.drawable.ic_nav_settings,     // settings
            R.drawable.ic_nav_feedback      // feedback
    };

    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Stays null until a listener is set. Both click paths check for null and do nothing without
     * one.
     */
    private NavigationItemClickListener clickListener;
    /**
     * Only the toggle's onDrawerOpened and onDrawerClosed callbacks read this; with none set,
     * those events are not forwarded.
     */
    private NavDrawerListener navDrawerListener;
    /**
     * Taken from the context in the constructor. The slide callback uses it to add or clear the
     * translucent status-bar flag.
     */
    private Window window;


    /**
     * onItemClick receives the tapped list position. onQuickAddClick receives the position and
     * view that NavDrawerListAdapter reports for a quick-add tap.
     */
    public interface NavigationItemClickListener {
        void onItemClick(int position);
        void onQuickAddClick(int position, View anchor);
    }

    /**
     * onDrawerOpen and onDrawerClose fire only after the slide callback has marked the drawer as
     * opening or closing.
     */
    public interface NavDrawerListener {
        void onDrawerOpen();
        void onDrawerClose();
    }

    // tracks whether the drawer has slid past the open threshold
    private boolean drawerOpen = false;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Leaves every view field and the toggle null, so calling any other method on an instance
     * built this way throws a NullPointerException.
     */
    public NavigationDrawer() {
    }

    /**
     * The listener set here receives both row clicks and quick-add clicks. Setting it again
     * replaces the previous one.
     */
    public void setNavigationItemQuickAddClickListener(NavigationItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setNavDrawerListener(NavDrawerListener navDrawerListener) {
        this.navDrawerListener = navDrawerListener;
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mDrawerLinear);
    }

    public void syncToggleState() {
        mDrawerToggle.syncState();
    }

    public void syncConfigurationChanged(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Checks the row and scrolls to it. Position should be one of the NAV_ constants, 0 through
     * 13.
     */
    public void setSelection(int position) {
        drawerListView.setItemChecked(position, true);
        drawerListView.setSelection(position);
    }

    /**
     * Lets the drawer toggle handle the item while its indicator is enabled.
     */
    public boolean shouldHandleOptionItem(MenuItem item) {
        // When the indicator is disabled, this returns false without asking the toggle, so the
        // caller handles the menu item itself.
        return mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerLinear);
    }

    /**
     * onDrawerOpened turns the indicator back on whenever it forwards an open event, so disabling
     * it here lasts only until the next open.
     */
    public void setIndicatorEnabled(boolean enabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * The context must be an AppCompatActivity, because it is cast to one for the window and to
     * Activity for the toggle. The items are built before the adapter, because the adapter is
     * created with the filled list.
     */
    public NavigationDrawer(DrawerLayout mDrawerLayout, LinearLayout mDrawerLinear, ListView lv, Context context, Toolbar toolbar) {
        this.mDrawerLayout = mDrawerLayout;
        this.mDrawerLinear = mDrawerLinear;
        this.drawerListView = lv;
        this.mContext = context;

        // initialize the drawer items and adapter
        initNavDrawerItems();
        final NavDrawerListAdapter adapter = new NavDrawerListAdapter(this.mContext, navDrawerItems);
        // The adapter reports quick-add taps here, and they are passed on unchanged to the current
        // clickListener.
        adapter.setOnNavDrawerItemClickedListener(new NavDrawerListAdapter.OnNavDrawerQuickAddClickedListener() {
            @Override
            public void onClick(int position, View view) {
                if (clickListener != null) {
                    clickListener.onQuickAddClick(position, view);
                }
            }
        });

        drawerListView.setAdapter(adapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With no listener set, a row tap also leaves the drawer open.
                if (clickListener != null) {
                    // just make sure that when clicking an item, close the
                    // navigation drawer
                    mDrawerLayout.closeDrawer(mDrawerLinear);
                    clickListener.onItemClick(position);
                }

            }
        });

        // Throws a ClassCastException if the context is not an AppCompatActivity.
        window = ((AppCompatActivity) this.mContext).getWindow();

        // the listener for the drawerlayout
        mDrawerToggle = new ActionBarDrawerToggle((Activity) context, mDrawerLayout, R.string.app_name, R.string.app_name) {
            // onDrawerSlide sets these flags when the drawer crosses a threshold. The matching open
            // or close callback is forwarded to navDrawerListener only while its flag is set, and
            // the callback clears the flag.
            boolean isOpening = false;
            boolean isClosing = false;

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // check if it's null just in case it's not implemented when sub-classing
                if (navDrawerListener != null && isClosing) {
                    // The flag is cleared before forwarding, so another closed callback without a
                    // new slide past the threshold is not forwarded again.
                    isClosing = false;
                    navDrawerListener.onDrawerClose();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (navDrawerListener != null && isOpening) {
                    isOpening = false;
                    // The indicator is turned back on here, undoing any earlier
                    // setIndicatorEnabled(false).
                    setDrawerIndicatorEnabled(true);
                    navDrawerListener.onDrawerOpen();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The two thresholds leave a gap in which the state does not change. For example,
                // offsets 0.5 then 0.6 mark the drawer open at 0.6; falling back to 0.5 keeps it
                // open, and only a drop below 0.45, such as 0.4, marks it closing. drawerOpen
                // stops each branch from repeating while the offset stays on one side.
                if (slideOffset > 0.55 && !drawerOpen) {
                    isOpening = true;
                    isClosing = false;
                    drawerOpen = true;
                    if (mContext instanceof AppCompatActivity) {
                        // FLAG_TRANSLUCENT_STATUS is only changed on Lollipop or later; older
                        // versions just get the open and closing flags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (window != null) {
                                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            }
                        }
                    }
                } else if (slideOffset < 0.45 && drawerOpen) {
                    isClosing = true;
                    isOpening = false;
                    drawerOpen = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (window != null) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        }
                    }
                }
            }
        };

        // Without this registration the DrawerLayout never calls the slide, open or close
        // callbacks above.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    private void initNavDrawerItems() {
        navDrawerItems = new ArrayList<NavDrawerItem>();

        // The dashboard item gets an extra constructor argument of 2, and the settings and
        // feedback items get 3; all other items use the two-argument constructor.
        navDrawerItems.add(new NavDrawerItem(getStringFromStringResource(NAV_TITLES[NAV_DASHBOARD]), NAV_ICONS[NAV_DASHBOARD], 2));
        // Covers indices 1 through 11, NAV_CONTACTS to NAV_KB. Inserting a constant in that range
        // means changing this bound.
        for (int i = 1; i <= 11; i++) {
            navDrawerItems.add(new NavDrawerItem(getStringFromStringResource(NAV_TITLES[i]), NAV_ICONS[i]));
        }
        navDrawerItems.add(new NavDrawerItem(getStringFromStringResource(NAV_TITLES[NAV_SETTINGS]), NAV_ICONS[NAV_SETTINGS], 3));
        navDrawerItems.add(new NavDrawerItem(getStringFromStringResource(NAV_TITLES[NAV_FEEDBACK]), NAV_ICONS[NAV_FEEDBACK], 3));

    }

    private String getStringFromStringResource(int id) {
        return mContext.getResources().getString(id);
    }

}
