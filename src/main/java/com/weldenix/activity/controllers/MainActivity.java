/*
 * Serves as the app's main screen: one content frame whose fragment is swapped for dashboard and
 * module lists, quick-add forms, entity or entry views chosen from the navigation drawer, and
 * global search results. Drawer clicks go through displayView or onQuickAddClick, and search
 * submissions go through RoboSpice to a popup whose picks reach showDetailView. Each onStart fires
 * a batch of cached requests whose listeners fill the ServerData singleton, mEmployee and the
 * logo. mEmployee stays null until EmployeeRequest succeeds, so a quick-add opened earlier gets
 * null as its "entity-object". Document upload state is held by a DocumentUploader that the
 * HostDocumentUploader methods delegate to.
 */
package com.weldenix.activity.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.NavigationDrawer;
import com.weldenix.activity.R;
import com.weldenix.activity.ServerData;
import com.weldenix.activity.controllers.cases.CasesFragment;
import com.weldenix.activity.controllers.contacts.ContactsFragment;
import com.weldenix.activity.controllers.contacts.view.ViewEntityFragment;
import com.weldenix.activity.controllers.discussions.DiscussionsFragment;
import com.weldenix.activity.controllers.events.EventsFragment;
import com.weldenix.activity.controllers.expenses.ExpensesFragment;
import com.weldenix.activity.controllers.feedback.FeedbackActivity;
import com.weldenix.activity.controllers.kb.ArticleEditFragment;
import com.weldenix.activity.controllers.kb.ArticlesFragment;
import com.weldenix.activity.controllers.leads.LeadsFragment;
import com.weldenix.activity.controllers.notes.NotesFragment;
import com.weldenix.activity.controllers.projects.ProjectsFragment;
import com.weldenix.activity.controllers.quickadd.CaseQuickAdd;
import com.weldenix.activity.controllers.quickadd.CompanyQuickAdd;
import com.weldenix.activity.controllers.quickadd.DiscussionQuickAdd;
import com.weldenix.activity.controllers.quickadd.EventQuickadd;
import com.weldenix.activity.controllers.quickadd.ExpenseQuickAdd;
import com.weldenix.activity.controllers.quickadd.LeadQuickAdd;
import com.weldenix.activity.controllers.quickadd.NoteQuickadd;
import com.weldenix.activity.controllers.quickadd.PersonQuickAdd;
import com.weldenix.activity.controllers.quickadd.ProjectQuickadd;
import com.weldenix.activity.controllers.quickadd.TaskQuickadd;
import com.weldenix.activity.controllers.quickadd.TimesheetQuickadd;
import com.weldenix.activity.controllers.settings.SettingsActivity;
import com.weldenix.activity.controllers.tasks.TasksFragment;
import com.weldenix.activity.controllers.timesheets.TimesheetsFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.KeyValuePair;
import com.weldenix.activity.models.SearchIndexResult;
import com.weldenix.activity.models.SearchIndexResultSet;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.AccountPrefixRequest;
import com.weldenix.activity.network.holders.CurrencyRequest;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.EmailSignatureRequest;
import com.weldenix.activity.network.holders.LeadPrefixRequest;
import com.weldenix.activity.network.holders.SearchRequestHolder;
import com.weldenix.activity.network.holders.SearchRequestHolderWrapper;
import com.weldenix.activity.network.holders.StringResponseHolder;
import com.weldenix.activity.network.holders.TranslationRequest;
import com.weldenix.activity.network.holders.TranslationRequestHolder;
import com.weldenix.activity.network.requests.CompanySettingRequest;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.LogoRequest;
import com.weldenix.activity.network.requests.SearchRequest;
import com.weldenix.activity.presentation.globalsearch.GlobalSearchResultsView;
import com.weldenix.activity.presentation.restrictions.AppRestrictions;
import com.weldenix.activity.util.CosuUtils;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.SdkUtils;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.TypefaceCache;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Acts as its own drawer item and quick-add listener, search popup listener and SpicedController.
 * That lets hosted fragments reach the shared SpiceManager and the pending document upload state
 * through this activity.
 */
public class MainActivity extends SecureFragmentActivity implements NavigationDrawer.NavigationItemClickListener, NavigationDrawer.NavDrawerListener, SpicedController, GlobalSearchResultsView.SearchItemClickListener, HostDocumentUploader {

    private static final String TAG = MainActivity.class.getSimpleName();

    // menu elements
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    // resources
    private int actionBarIcon;
    private int actionBarColor;
    private TextView actionBarTitle;
    private String actionBarTitleText;
    private Employee mEmployee;

    // layout
    private NavigationDrawer mNavigationDrawer;
    private boolean changeActionbar;
    private ImageView logoContainer;

    /**
     * Intent extra read in onCreate to pick the first drawer position; without it position 0, the
     * dashboard, is shown.
     */
    public final static String KEY_NAV_POS = "key-navigation-position";

    // navigation
    private int mPosition;
    private int mPrevPosition;

    // stylings
    private TypedArray fragMenuIcons;
    private int[] fragColors;
    private Typeface appTypeface;
    private Typeface navTypeface;

    //bitmaps
    private Bitmap mLogo;

    // global search
    private SearchView globalSearch;

    /**
     * Passed to TimesheetQuickadd.newInstanceNew from the timesheet popup: 0 for the manual entry
     * item, 1 for the timer item.
     */
    private static final int TIMESHEET_ADD_MANUAL = 0;

    private static final int TIMESHEET_ADD_TIMER =  1;

    private static final int CONTACT_ADD_PERSON = 0;
    private static final int CONTACT_ADD_COMPANY = 1;

    /**
     * Runs after every back stack change and looks at whichever fragment now sits in content_frame
     * to decide whether the drawer indicator shows.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // module lists and the dashboard always show the drawer indicator
                if (fragment instanceof UpcomingEventsFragment || fragment instanceof UpdatedEntriesFragment) {
                    setActionBarArrowDependingOnFragmentsBackStack();
                } else if (fragment instanceof BaseModuleListFragment || fragment instanceof DashboardFragment) {
                    mNavigationDrawer.setIndicatorEnabled(true);
                } else {
                    setActionBarArrowDependingOnFragmentsBackStack();
                }

            }
        };


    /**
     * Bound to RestService; started in onStart if needed and told to stop in onStop, and handed to
     * fragments through getSpiceManager.
     */
    public SpiceManager spiceManager = new SpiceManager(RestService.class);

    /**
     * Read from preferences in initEntityId, -1 when none is stored; it identifies the employee to
     * fetch and is stamped on new articles.
     */
    private int mEntityId;
    /**
     * Created in onCreate; every HostDocumentUploader method forwards to it, so those methods only
     * work after onCreate.
     */
    private DocumentUploader documentUploader;
    private AppRestrictions appRestrictions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        changeActionbar = true;

        // Must run before onStart, which builds EmployeeRequest from mEntityId.
        initEntityId();

        // Must precede initGlobalSearch, since styleGlobalSearch applies navTypeface and would
        // otherwise get null.
        initDefaultStyles();
        initGlobalSearch();

        mTitle = mDrawerTitle = getTitle();

        logoContainer = (ImageView) findViewById(R.id.logo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar here. setTitle only writes to actionBarTitle when
        // getSupportActionBar returns non-null, and the drawer is built with this same toolbar.
        setSupportActionBar(toolbar);

        actionBarTitle = (TextView) findViewById(R.id.toolbar_title);

        initNavDrawer(toolbar);

        int selection = 0;

        Intent t = getIntent();
        if (t != null)
            selection = t.getIntExtra(KEY_NAV_POS, 0);

        // After recreation the fragment manager restores the content_frame fragment itself, so the
        // initial view is only placed on a fresh start. It is committed without a back stack
        // entry, so Back leaves the activity instead of returning to an empty frame.
        if (savedInstanceState == null) {
            displayView(selection, false);
        }

        // Lock task mode is entered only on Lollipop or later, when pinning is not already on and
        // the app is permitted to lock.
        if (SdkUtils.isAtLeastLollipop()
                && !CosuUtils.isPinningOn(this)
                && CosuUtils.isLockTaskPermitted(this)) {
            startLockTask();
        }

        // holds the pending document upload data
        documentUploader = new DocumentUploader();

        // set up an object to query app restrictions
        appRestrictions = new AppRestrictions(this);

        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initEntityId() {

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        // -1 marks an unknown entity and is passed on as is to EmployeeRequest and to new
        // articles.
        mEntityId = sharedPref.getInt("pref_entity_id", -1);

        // Tags crash reports with the stored domain; an empty string is used when none was saved.
        Crashlytics.setUserIdentifier(sharedPref.getString("prefs_domain", ""));
    }

    private void initGlobalSearch() {
        globalSearch = (SearchView) findViewById(R.id.global_search);

        styleGlobalSearch();

        globalSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchRequestHolder holder = new SearchRequestHolder(query);
                SearchRequest searchRequest = new SearchRequest(new SearchRequestHolderWrapper(holder));
                spiceManager.execute(searchRequest, new GlobalSearchRequestListener());

                // Returning false keeps the SearchView's default submit handling in addition to
                // the request started here.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no request; only a submit does.
                return false;
            }
        });
    }

    private void initDefaultStyles() {
        appTypeface = TypefaceCache.getTypeface(this, 0, 0);
        navTypeface = TypefaceCache.getTypeface(this, 0, 1);

        // Drawer icons and colors are loaded once here from resource arrays, with an index per
        // module.
        fragMenuIcons = getResources().obtainTypedArray(R.array.frag_icons);
        fragColors = getResources().getIntArray(R.array.frag_colors);
    }

    private void styleGlobalSearch() {
        // The search plate, text field and magnifier icon are framework views that have no public
        // id, so their ids are looked up by name at runtime. The plate and text lookups are
        // null-checked before styling.
        int searchPlateId = globalSearch.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = globalSearch.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(getResources().getColor(R.color.white_primary));
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTypeface(navTypeface);
            }
        }

        int searchIconId = globalSearch.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = (ImageView)globalSearch.findViewById(searchIconId);
        magImage.setImageResource(R.drawable.ic_nav_search);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Builds the drawer from the layout's three views and the toolbar, and registers the back
     * stack listener that onDestroy later removes.
     */
    private void initNavDrawer(Toolbar toolbar) {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout mDrawerLinear = (LinearLayout) findViewById(R.id.drawer_linear);
        ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mNavigationDrawer = new NavigationDrawer(mDrawerLayout, mDrawerLinear, mDrawerList, this, toolbar);
        mNavigationDrawer.setNavigationItemQuickAddClickListener(this);
        mNavigationDrawer.setNavDrawerListener(this);

        // The listener is registered once per onCreate. The matching removal in onDestroy stops a
        // destroyed activity's listener from staying attached.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance at each options item; if it consumes the item, the
        // activity's default handling is skipped.
        if (mNavigationDrawer.shouldHandleOptionItem(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DevLogger.d(TAG, "onPrepareOptionsMenu()");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is drawn by the custom toolbar TextView. The action bar's own title is set
        // empty so the text does not appear twice.
        mTitle = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBarTitle.setText(mTitle);
            actionBar.setTitle("");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after onCreate and any state restore have run, so the drawer toggle can match the
        // drawer's current state.
        mNavigationDrawer.syncToggleState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mNavigationDrawer.syncConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(int position) {
        // Drawer clicks add a back stack entry, so Back returns to the previously shown module.
        displayView(position, true);
    }

    @Override
    public void onQuickAddClick(int position, View v) {
        // Positions 1 to 11 match the module numbering in displayView. Positions 1 and 3 only open
        // a popup and leave fragment null; their popup listeners call openQuickAdd later. Any
        // other position gets a fragment that is opened at the end, and an unknown position does
        // nothing.
        Fragment fragment = null;
        switch (position) {
            case 1:
                // show the menu for adding a contact - could be person or company
                PopupMenu addContactMenu = new PopupMenu(this, v);
                addContactMenu.inflate(R.menu.new_contact_type);

                addContactMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Fragment fragment = null;

                        if (item.getItemId() == R.id.person) {
                            fragment = new PersonQuickAdd();
                            openQuickAdd(fragment);
                        } else if (item.getItemId() == R.id.company) {
                            fragment = new CompanyQuickAdd();
                            openQuickAdd(fragment);
                        }


                        // Reports the click as handled only when one of the two known items was
                        // picked.
                        return fragment != null;
                    }
                });

                addContactMenu.show();
                addContactMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // Force the IME closed, in case it was opened for a text field.

                        DevLogger.d(TAG, "onDismiss()");

                        // Flag 0 hides the keyboard unconditionally, unlike hideKeyboard, which
                        // uses HIDE_NOT_ALWAYS.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focus = getCurrentFocus();
                        if (focus != null)
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0); }
                });
                break;
            case 2:
                fragment = new EventQuickadd();
                break;
            case 3:

                // show the menu for adding a timesheet;

                PopupMenu addTimesheetMenu = new PopupMenu(this, v);
                addTimesheetMenu.inflate(R.menu.new_timesheet_type);

                // manual entry or a new timer
                addTimesheetMenu.show();
                // The listener is attached right after show(). It still receives every pick,
                // because taps are delivered later on the UI thread.
                addTimesheetMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Fragment fragment = null;

                        if (item.getItemId() == R.id.manual) {
                            // Both items open the same quick-add form; only the mode value
                            // differs, 0 for manual and 1 for timer.
                            fragment = TimesheetQuickadd.newInstanceNew(TIMESHEET_ADD_MANUAL);
                            openQuickAdd(fragment);
                        } else if (item.getItemId() == R.id.timer) {
                            // starts a new timer
                            fragment = TimesheetQuickadd.newInstanceNew(TIMESHEET_ADD_TIMER);
                            openQuickAdd(fragment);
                        }


                        return fragment != null;
                    }
                });

                break;
            case 4:
                fragment = new DiscussionQuickAdd();
                break;
            case 5:
                fragment = new NoteQuickadd();
                break;
            case 6:
                fragment = new LeadQuickAdd();
                break;
            case 7:
                fragment = new CaseQuickAdd();
                break;
            case 8:
                fragment = new TaskQuickadd();
                break;
            case 9:
                fragment = new ProjectQuickadd();
                break;
            case 10:
                fragment = new ExpenseQuickAdd();
                break;
            case 11:

                // The article editor is reused as a quick-add. A new Article is passed under
                // Constants.PREFERENCE_ARTICLE with lastModifiedBy set to mEntityId. openQuickAdd
                // keeps these arguments and adds the employee to them.
                fragment = new ArticleEditFragment();
                Bundle b = new Bundle();
                Article article = new Article();
                article.setLastModifiedBy(mEntityId);
                b.putParcelable(Constants.PREFERENCE_ARTICLE, article);
                fragment.setArguments(b);
                break;
        }

        if (fragment != null)
            openQuickAdd(fragment);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarTranslucent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void resetStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void onDrawerOpen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (mLogo != null) {

            }
        }
    }

    @Override
    public void onDrawerClose() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (changeActionbar) {
            }
            // openQuickAdd clears changeActionbar before closing the drawer. Resetting it here
            // makes every later close default to true again.
            changeActionbar = true;
            // Forces onPrepareOptionsMenu to run again so the menu matches the screen shown after
            // the drawer closes.
            invalidateOptionsMenu();
        }
    }

    /**
     * Only records the three values in fields; no view is updated here.
     */
    public void setActionbarAttributes(int icon, int color, String title) {
        actionBarIcon = icon;
        actionBarColor = color;
        actionBarTitleText = title;
    }

    /**
     * Maps drawer positions to screens: 0 dashboard, 1 contacts through 11 articles, 12 settings,
     * 13 feedback. For example, from Tasks (8) a tap on Settings sets mPrevPosition 8 and
     * mPosition 12. No fragment is made, so mPosition goes back to 8 and SettingsActivity starts
     * on top. The drawer selection is set before the switch, even for 12 and 13.
     */
    private void displayView(int position, boolean addtoBackStack) {
        mNavigationDrawer.setSelection(position);
        mPrevPosition = mPosition;
        mPosition = position;
        Fragment fragment = null;

        changeActionbar = true;

        switch (position) {
            case 0:
                fragment = new DashboardFragment();
                break;
            case 1:
                fragment = new ContactsFragment();
                break;
            case 2:
                fragment = new EventsFragment();
                break;
            case 3:
                fragment = new TimesheetsFragment();
                break;
            case 4:
                fragment = new DiscussionsFragment();
                break;
            case 5:
                fragment = new NotesFragment();
                break;
            case 6:
                fragment = new LeadsFragment();
                break;
            case 7:
                fragment = new CasesFragment();
                break;
            case 8:
                fragment = new TasksFragment();
                break;
            case 9:
                fragment = new ProjectsFragment();
                break;

            case 10:
                fragment = new ExpensesFragment();
                break;
            case 11:
                fragment = new ArticlesFragment();
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // true for user clicks so Back can undo the switch; false only for the first screen
            // placed in onCreate.
            if (addtoBackStack)
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
                    .addToBackStack(null).commit();
            else {
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
                        .commit();
            }
        } else {
            changeActionbar = true;

            if (position == 12) {
                mPosition = mPrevPosition;
                // The base class flag is set before every activity start made from here.
                setFlagUserStartActivity(true);
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            } else if (position == 13) {
                mPosition = mPrevPosition;
                setFlagUserStartActivity(true);
                Intent intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);

            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // While the app restrictions object reports pending, onResume logs and returns at once.
        if (appRestrictions != null && appRestrictions.isPending()) {
            DevLogger.d(TAG, "Pending");

            return;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The manager may still be running from an earlier start, so start is only called when it
        // is not.
        if(!spiceManager.isStarted()) {
            spiceManager.start(this);
        }

        // Every onStart, including a return from settings or feedback, re-issues these requests.
        // Each uses its own cache key and duration, so RoboSpice can answer from its cache while
        // the entry is fresh. Completion order is not fixed, and each listener writes only its own
        // value.
        CurrencyRequest currencyRequest = new CurrencyRequest();
        spiceManager.execute(currencyRequest, currencyRequest.getCacheKey(), currencyRequest.getCacheDuration(), new CurrencyRequestListener());

        LeadPrefixRequest leadPrefixRequest = new LeadPrefixRequest();
        spiceManager.execute(leadPrefixRequest, leadPrefixRequest.getCacheKey(), leadPrefixRequest.getCacheDuration(), new LeadPrefixRequestListener());

        EmailSignatureRequest emailSignatureRequest = new EmailSignatureRequest();
        spiceManager.execute(emailSignatureRequest, emailSignatureRequest.getCacheKey(), emailSignatureRequest.getCacheDuration(), new EmailSignatureRequestListener());

        AccountPrefixRequest accountPrefixRequest = new AccountPrefixRequest();
        spiceManager.execute(accountPrefixRequest, accountPrefixRequest.getCacheKey(), accountPrefixRequest.getCacheDuration(), new AccountPrefixRequestListener());

        TranslationRequest translationRequest = new TranslationRequest(TranslationRequestHolder.getDefault());
        spiceManager.execute(translationRequest, translationRequest.getCacheKey(), translationRequest.getCacheDuration(), new TranslationRequestListener());

        // Company settings are requested by setting name; three separate requests share the same
        // request class.
        CompanySettingRequest companySettingSupportEmailRequest = new CompanySettingRequest("OrganizationSupportEmail");
        spiceManager.execute(companySettingSupportEmailRequest, companySettingSupportEmailRequest.getCacheKey(), companySettingSupportEmailRequest.getCacheDuration(), new CompanySettingSupportEmailRequestListener());

        CompanySettingRequest companySettingShowInactiveEmployeeRequest = new CompanySettingRequest("OrganizationContactPickersShowInactiveEmployees");
        spiceManager.execute(companySettingShowInactiveEmployeeRequest, companySettingShowInactiveEmployeeRequest.getCacheKey(), companySettingShowInactiveEmployeeRequest.getCacheDuration(), new CompanySettingInactiveEmployeeRequestListener());

        CompanySettingRequest companySettingProjectDefaultBillingRequest = new CompanySettingRequest("OrganizationProjectDefaultBilling");
        spiceManager.execute(companySettingProjectDefaultBillingRequest, companySettingProjectDefaultBillingRequest.getCacheKey(), companySettingProjectDefaultBillingRequest.getCacheDuration(), new CompanySettingProjDefaultBillingRequestListener());

        // Uses the id read in initEntityId, -1 when none was stored. The result becomes mEmployee
        // for quick-add arguments and crash report tags.
        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId);
        spiceManager.execute(employeeRequest, employeeRequest.getCacheKey(), employeeRequest.getCacheDuration(), new EmployeeRequestListener());

        // The result is shown in logoContainer by LogoRequestListener.
        LogoRequest logoRequest = new LogoRequest("big", 0);
        spiceManager.execute(logoRequest, logoRequest.getCacheKey(), logoRequest.getCacheDuration(), new LogoRequestListener());
    }

    @Override
    protected void onStop() {
        // The stop request is made before super.onStop, while the activity still holds its binding
        // to the service.
        if(spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the listener added in initNavDrawer, so the fragment manager no longer calls
        // into this destroyed activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
    }

    private void setActionBarArrowDependingOnFragmentsBackStack() {
        // The indicator is enabled only when the back stack is empty. After one quick-add or
        // detail view the count is 1, so it is disabled until that entry is popped.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        mNavigationDrawer.setIndicatorEnabled(backStackEntryCount == 0);
    }

    /**
     * Closes the drawer and replaces content_frame with a back stack entry. Existing fragment
     * arguments are kept, and mEmployee is added under "entity-object"; it is null if
     * EmployeeRequest has not succeeded yet.
     */
    private void openQuickAdd(Fragment fragment) {

        mNavigationDrawer.closeDrawer();
        // Cleared so the drawer close caused here is seen as a quick-add transition; onDrawerClose
        // sets it back to true.
        changeActionbar = false;
        Bundle bundle = fragment.getArguments();
        if (bundle == null)
            bundle = new Bundle();
        bundle.putParcelable("entity-object", mEmployee);
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Lets a fragment update the tracked drawer position without navigating. displayView copies
     * this value into mPrevPosition on the next switch.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * The popup is anchored to the search field. A picked result comes back through
     * onSearchItemClicked, since this activity is its listener.
     */
    private void showSearchPopup(ArrayList<SearchIndexResult> searchResults) {
        GlobalSearchResultsView globalSearchResultsView = new GlobalSearchResultsView(this, globalSearch);
        globalSearchResultsView.setListener(this);
        globalSearchResultsView.show(searchResults);
    }

    /**
     * Only acts when some view has focus; with none, the keyboard is left as it is.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void launchDocumentView(int veetroID, int searchIndexType) {

        Toast.makeText(this, "Doc Not yet supported", Toast.LENGTH_SHORT).show();

    }

    /**
     * Maps the person, company, employee and workgroup index types to EEntityFlags values. Any
     * other type keeps -1, and no fragment is opened.
     */
    private void launchEntityView(int veetroID, int searchIndexType) {

        int type = -1;

        switch (searchIndexType) {
            case SearchIndexResult.SEARCH_INDEX_TYPE_PERSON:
                type = EEntityFlags.Person.value();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_COMPANY:
                type = EEntityFlags.Company.value();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_EMPLOYEE:
                type = EEntityFlags.Employee.value();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_WORKGROUP:
                type = EEntityFlags.Workgroup.value();
                break;
        }

        if (type != -1) {

            Fragment fragment = null;

            fragment = ViewEntityFragment.newInstance(veetroID, type);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Added to the back stack so Back returns to the screen the search started from, and
            // the back stack listener then updates the indicator.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
                    .addToBackStack(null).commit();
        }

    }

    /**
     * Maps calendar-style index types to ECalendarDataType codes; for any other type, -1 is passed
     * to ViewHelper unchanged.
     */
    private void launchEntryView(int id, int searchIndexType) {

        int type = -1;

        switch(searchIndexType) {
            case SearchIndexResult.SEARCH_INDEX_TYPE_EVENT:
                type = ECalendarDataType.Event.getType();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_TODO:
                type = ECalendarDataType.ToDo.getType();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_JOURNAL:
                type = ECalendarDataType.Journal.getType();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_PROJECT:
                type = ECalendarDataType.Project.getType();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_SUPPORT_CASE:
                type = ECalendarDataType.Support_Case.getType();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_DISBURSEMENT:
                type = ECalendarDataType.Disbursement.getType();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_LEAD:
                type = ECalendarDataType.Lead.getType();
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_DISCUSSION:
                type = ECalendarDataType.Discussion.getType();
                break;
        }

        ViewHelper.launchViewFragment(id, type, this);
    }

    @Override
    public void onSearchItemClicked(SearchIndexResult searchResult) {
        showDetailView(searchResult);
        mNavigationDrawer.closeDrawer();
        hideKeyboard();
    }

    /**
     * Checks the result kind in the order entry, entity, document; the first true test decides.
     * Document and unknown kinds both only show a toast.
     */
    private void showDetailView(SearchIndexResult searchResult) {
        int searchIndexType = searchResult.getSearchIndexType();
        if(searchResult.isEntryType()) {
            launchEntryView(searchResult.getVeetroID(), searchIndexType);
        } else if(searchResult.isEntityType()) {
            launchEntityView(searchResult.getVeetroID(), searchIndexType);
        } else if(searchResult.isDocumentType()) {
            Toast.makeText(this, "Not yet supported", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Not yet supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This getter and every method down to setTargetEntryIdOfPendingDocs forward directly to
     * documentUploader, which keeps the pending upload's field, type, entry, name, length and
     * queued documents between calls from fragments.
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
    public void setFieldId(int fieldId) {
        documentUploader.setFieldId(fieldId);
    }

    @Override
    public void setDocumentType(Document.DocumentRequestType type) {
        documentUploader.setDocumentType(type);
    }

    @Override
    public void setDocEntryId(int entryId) {
        documentUploader.setDocEntryId(entryId);
    }

    @Override
    public void setDocName(String docName) {
        documentUploader.setDocName(docName);
    }

    @Override
    public void setDocLength(int docLength) {
        documentUploader.setDocLength(docLength);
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
    public void queueDoc(Document document) {
        documentUploader.queueDoc(document);
    }

    @Override
    public Document dequeueDoc() {
        return documentUploader.dequeueDoc();
    }

    @Override
    public void setTargetEntryIdOfPendingDocs(int entryId) {
        documentUploader.setTargetEntryIdOfPendingDocs(entryId);
    }

    /**
     * Listeners that implement RequestListener directly do nothing on failure. Those extending
     * BasePendingRequestListener show a network error toast through DialogUtil instead.
     */
    private class CurrencyRequestListener implements RequestListener<StringResponseHolder> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(StringResponseHolder stringResponseHolder) {
            // Stored in the ServerData singleton so other screens can read the currency symbol
            // without a request of their own.
            ServerData.get().setCurrencySymbol(stringResponseHolder.getString());
        }
    }

    private class LeadPrefixRequestListener implements RequestListener<StringResponseHolder> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(StringResponseHolder stringResponseHolder) {
            ServerData.get().setLeadPrefix(stringResponseHolder.getString());
        }
    }

    private class EmailSignatureRequestListener implements RequestListener<StringResponseHolder> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(StringResponseHolder stringResponseHolder) {
            ServerData.get().setEmailSignature(stringResponseHolder.getString());
        }
    }

    private class AccountPrefixRequestListener implements RequestListener<StringResponseHolder> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(StringResponseHolder stringResponseHolder) {
            ServerData.get().setAccountPrefix(stringResponseHolder.getString());
        }
    }

    /**
     * Each key and value pair from the response is put into ServerData in list order.
     */
    private class TranslationRequestListener extends BasePendingRequestListener<KeyValuePair.List> {

        public TranslationRequestListener() {
            // The base listener is given this activity as its context, which its error toast uses.
            super(MainActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, MainActivity.this);
        }

        @Override
        public void onRequestSuccess(KeyValuePair.List keyValuePairs) {
            ServerData serverData = ServerData.get();
            for (KeyValuePair kvp : keyValuePairs) {
                serverData.putTranslation(kvp.getKey(),kvp.getValue());
            }
        }
    }

    private class CompanySettingSupportEmailRequestListener implements RequestListener<StringResponseHolder> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(StringResponseHolder stringResponseHolder) {
            ServerData.get().setSupportEmail(stringResponseHolder.getString());
        }
    }

    private class CompanySettingInactiveEmployeeRequestListener implements RequestListener<StringResponseHolder> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(StringResponseHolder stringResponseHolder) {
            //TODO:Implement CompanySettingInactiveEmployeeRequestListener
        }
    }

    private class CompanySettingProjDefaultBillingRequestListener extends BasePendingRequestListener<StringResponseHolder> {

        public CompanySettingProjDefaultBillingRequestListener() {
            super(MainActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, MainActivity.this);
        }

        @Override
        public void onRequestSuccess(StringResponseHolder stringResponseHolder) {
            //TODO:Implement CompanySettingProjDefaultBillingRequestListener
        }
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {

        public EmployeeRequestListener() {
            super(MainActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, MainActivity.this);
        }

        @Override
        public void onRequestSuccess(Employee employee) {

            // Assigned even when null, so a null response clears any earlier employee before later
            // quick-adds read it.
            mEmployee = employee;

            if (mEmployee != null) {
                Crashlytics.setUserEmail(mEmployee.getEmail());
                // Crash reports get the email and a user name joined with a dash; for example,
                // name X and entity id 42 give "X-42".
                Crashlytics.setUserName(mEmployee.getName() + '-' + mEmployee.getEntityID());
            }
        }
    }

    private class LogoRequestListener extends BasePendingRequestListener<Bitmap> {

        public LogoRequestListener() {
            super(MainActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, MainActivity.this);
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // A null bitmap leaves any earlier logo in place.
            if(bitmap != null) {
                mLogo = bitmap;
                logoContainer.setImageBitmap(mLogo);
            }
        }
    }

    private class GlobalSearchRequestListener extends BasePendingRequestListener<SearchIndexResultSet> {


        public GlobalSearchRequestListener() {
            super(MainActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, MainActivity.this);
        }

        @Override
        public void onRequestSuccess(SearchIndexResultSet searchIndexResultSet) {
            // The popup opens only when both the set and its item list are non-null; an empty list
            // is still passed to the popup.
            if (searchIndexResultSet != null && searchIndexResultSet.getItems() != null) {
                showSearchPopup(searchIndexResultSet.getItems());
            }
        }
    }

}
