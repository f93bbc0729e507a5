/*
 * Base for detail screens that show one item. It inflates a shared layout with a subclass card
 * inside a collapsing header and puts a tabbed ViewPager below it. On each start it sends a
 * mark-read request for the item id through a RoboSpice SpiceManager, which is started in onStart
 * and stopped in onStop. The view begins with a progress bar shown and the content hidden; a
 * subclass calls initPager to attach the adapter, show the content and measure the header, or
 * resetView to return to loading. onActivityResult sets flags that the next onStart and initPager
 * read.
 */
package com.weldenix.activity.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.core.CustomViewPagerAdapter;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.core.ListContentHolderScroll;
import com.weldenix.activity.core.ScrollTabHolder;
import com.weldenix.activity.core.ScrollTabHolderFragment;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.MarkReadRequest;
import com.weldenix.activity.network.holders.MarkReadRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;
import com.weldenix.activity.presentation.events.DescriptionToggledListener;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.ViewHelper;

public abstract class BaseModuleViewFragment extends BaseFragment implements
        FragmentPagerAdapterWrapper, ViewPager.OnPageChangeListener,
        ScrollTabHolder, DescriptionToggledListener, SpicedController {
    private static final String TAG = BaseModuleViewFragment.class.getSimpleName();
    public static final String ARG_ENTRY = "entry_data";
    /**
     * Argument key for the int item id read in onCreate; without arguments mId stays 0, and 0 is
     * what the mark-read request then carries.
     */
    public static final String ARG_ID = "entry_id";

    /**
     * Chooses which id slot of the mark-read request gets mId; onCreate sets ENTRY, a subclass may
     * change it after super.onCreate, and onStart branches on it.
     */
    protected MarkRequestType mMarkReadRequestType;
    /**
     * Set by onActivityResult after a successful edit and handed to the adapter by initPager;
     * nothing here clears it, so once true it stays true for this instance.
     */
    protected boolean mShouldReload;
    /**
     * True from onCreate and resetView until initPager; while true, onPrepareOptionsMenu disables
     * the add item.
     */
    protected boolean mIsLoading;
    protected int mId;
    /**
     * Pager position saved in onStop and read through getCurrentPageIndex.
     */
    private int mCurrentPageIndex;

    protected View mCardView;
    protected LinearLayout mCard;
    protected ViewPager mPager;
    protected CustomViewPagerAdapter mAdapter;
    /**
     * Tab titles read when the adapter is built in onViewCreated, so they must be set by then;
     * getViewPagerTitle runs earlier in onCreate.
     */
    protected String[] CONTENT;
    /**
     * Set when an edit result reports a deletion; the next onStart acts on it once and clears it.
     */
    private boolean mShouldRedirectToListScreen;
    protected CollapsingToolbarLayout mainContent;
    /**
     * Created with the fragment; its lifetime follows onStart and onStop, and subclasses reach it
     * through getSpiceManager.
     */
    protected SpiceManager spiceManager = new SpiceManager(RestService.class);
    private ProgressBar pbar;
    private View mCoordinatorView;

    /**
     * Display width in pixels from onCreate; it caps the width used to measure the header in
     * getHeadingHeight.
     */
    private int WIDTH_PIXELS;
    /**
     * Full header height, set in initPager; the offset listener treats an offset of exactly minus
     * this value as fully collapsed, and it stays 0 until initPager runs.
     */
    private int headingHeight;
    private Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mShouldReload = false;
        mShouldRedirectToListScreen = false;

        // Tells MainActivity which drawer position this screen belongs to.
        if (isAdded() && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setPosition(getNavDrawerPosition());
        }

        // default to marking an entry as read
        mMarkReadRequestType = MarkRequestType.ENTRY;

        if (getArguments()!=null) {
            mId = getArguments().getInt(ARG_ID);
        }

        // Runs before the adapter exists, so CONTENT can be ready when onViewCreated builds the
        // adapter.
        getViewPagerTitle();
        mIsLoading = true;

        // get Width from screen
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WIDTH_PIXELS = metrics.widthPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.module_details_2, container, false);
        View card;
        int layoutResId = getInnerCardLayout();

        // Inflated with a null parent, so layout_ attributes on the card's root are not applied;
        // addView at index 0 puts it before the header's other children.
        card = inflater.inflate(layoutResId, null);
        mCardView = card;

        mCoordinatorView = rootView.findViewById(R.id.root_coordinator);

        mainContent = (CollapsingToolbarLayout) rootView.findViewById(R.id.main_content);
        mainContent.addView(card, 0);

        mPager = (ViewPager)rootView.findViewById(R.id.pager);
        // Keeps up to five pages on each side of the current one alive, so tab fragments are not
        // torn down while swiping.
        mPager.setOffscreenPageLimit(5);

        // Looked up in the activity, not in this layout; it can be null, which setToolbarElevation
        // checks.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                DevLogger.d(TAG, "verticalOffset: " + verticalOffset);
                // Elevation is removed only when |offset| equals headingHeight. With headingHeight
                // 300, an offset of -300 clears it, while 0 or -150 restores it. Before initPager
                // headingHeight is 0, so every offset takes the first branch.
                if (verticalOffset == 0 || Math.abs(verticalOffset) != headingHeight)  {
                    setToolbarElevation(R.dimen.z_app_bar);
                } else {
                    DevLogger.d(TAG, "collapsed");
                    setToolbarElevation(R.dimen.empty);
                }
            }
        });

        return rootView;
    }

    private void setToolbarElevation(int elevationResId) {
        // setElevation exists only from Lollipop on, so older versions skip it.
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelOffset(elevationResId));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mCard = (LinearLayout)view.findViewById(R.id.card_inner);
        pbar = (ProgressBar) view.findViewById(R.id.pbar);

        // Loading state: content stays hidden until initPager.
        pbar.setVisibility(View.VISIBLE);
        mCoordinatorView.setVisibility(View.GONE);
        // The adapter is built now, but the pager gets it only in initPager.
        initializeAdapter();

        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(mPager);
    }

    private void initializeAdapter() {
        // Uses the child fragment manager, so the tab fragments are owned by this fragment.
        mAdapter = new CustomViewPagerAdapter(this, CONTENT, getChildFragmentManager());
        mAdapter.setTabHolderScrollingContent(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // A deletion reported by onActivityResult sends the user to the parent screen; the flag is
        // cleared, so this happens only once.
        if (mShouldRedirectToListScreen) {
            redirectToListScreen();
            mShouldRedirectToListScreen = false;
        }

        // Skips start when the manager is already running.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }

        super.onStart();
        // Title, color and icon come from the subclass.
        super.initActionBar(getTitleResId(), getColorResId(), getIconResId());

        // Each branch builds a MarkReadRequest for mId. ENTRY passes the id to the holder
        // constructor, while the other types add it to an empty holder with a type-specific adder.
        // This runs on every start, so coming back to the screen sends the request again.
        if (mMarkReadRequestType == MarkRequestType.ENTRY) {
            MarkReadRequestHolder holder = new MarkReadRequestHolder(mId);
            MarkReadRequest request = new MarkReadRequest(holder);

            spiceManager.execute(request, new MarkReadRequestListener());
        } else if (mMarkReadRequestType == MarkRequestType.LEAD) {
            MarkReadRequestHolder holder = new MarkReadRequestHolder();
            holder.addLeadId(mId);
            MarkReadRequest request = new MarkReadRequest(holder);

            spiceManager.execute(request, new MarkReadRequestListener());
        }
        else if (mMarkReadRequestType == MarkRequestType.ENTITY) {
            MarkReadRequestHolder holder = new MarkReadRequestHolder();
            holder.addEntityId(mId);
            MarkReadRequest request = new MarkReadRequest(holder);

            spiceManager.execute(request, new MarkReadRequestListener());
        }
        else if (mMarkReadRequestType == MarkRequestType.NOTATION) {
            MarkReadRequestHolder holder = new MarkReadRequestHolder();
            holder.addNotationId(mId);
            MarkReadRequest request = new MarkReadRequest(holder);

            spiceManager.execute(request, new MarkReadRequestListener());
        }
        else if (mMarkReadRequestType == MarkRequestType.ARTICLE) {
            MarkReadRequestHolder holder = new MarkReadRequestHolder();
            holder.addArticleId(mId);
            MarkReadRequest request = new MarkReadRequest(holder);

            spiceManager.execute(request, new MarkReadRequestListener());
        }
    }

    /**
     * Replaces the screen with the subclass's parent fragment.
     */
    private void redirectToListScreen() {
        ViewHelper.redirectFragment(getActivity(), getHierarchicalUpFragment());
    }

    @Override
    public void onStop() {
        // Pairs with the start in onStart.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }

        super.onStop();
        // Saved so subclasses can read the last page through getCurrentPageIndex.
        mCurrentPageIndex = mPager.getCurrentItem(); // save the page

        // restore toolbar elevation
        setToolbarElevation(R.dimen.z_app_bar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_details_add_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.add);
        // Add stays disabled while loading; initPager and resetView invalidate the menu so this
        // check runs again.
        if (item != null)
            item.setEnabled(!mIsLoading);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Up replaces content_frame with the parent fragment and pushes a back-stack entry, so
            // Back returns to this screen.
            case android.R.id.home:
                // get reference to the fragment manager.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Start the transaction
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, getHierarchicalUpFragment())
                        .addToBackStack(null)
                        .commit();
                break;
            default:
                // Other items go to the base class, whose return value decides handled.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Index saved by the last onStop; 0 before any stop.
     */
    protected int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Fragment fragment = mAdapter.getRegisteredFragment(position);
        if (fragment != null && fragment instanceof ScrollTabHolderFragment) {
        }
    }

    @Override
    public void onPageSelected(int position) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        Fragment fragment = mAdapter.getRegisteredFragment(position);
        if (fragment != null && fragment instanceof ListContentHolderScroll) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int newPosition) {
    }

    /**
     * Measures the header with its width capped at the screen width and no height limit, giving
     * its full expanded height. On a 1080px-wide screen the width spec is AT_MOST 1080.
     */
    public int getHeadingHeight() {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(WIDTH_PIXELS, View.MeasureSpec.AT_MOST);
        // The UNSPECIFIED mode constant used as a whole spec means size 0 with no limit.
        int heightMeasureSpec = View.MeasureSpec.UNSPECIFIED;

        mainContent.measure(widthMeasureSpec, heightMeasureSpec);

        return mainContent.getMeasuredHeight();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount, int pagePosition) {
        // Only the visible page moves the header; scroll events from offscreen pages are dropped.
        if (mPager.getCurrentItem() != pagePosition)
            return;

        int scrollY;
        // With no list view, firstVisibleItem is used directly as the pixel offset.
        if (view == null)
            scrollY = firstVisibleItem;
        else
            scrollY = getScrollY(view);

        // Shifts the header up by scrollY pixels.
        mainContent.setTranslationY(-scrollY);
    }

    /**
     * Estimates the list's scroll in pixels, assuming every row is as tall as the first visible
     * one, and adds the header height once row 0 is off screen. For position 3, top -20, row
     * height 100 and header 400, the result is 20 + 300 + 400 = 720.
     */
    public int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        // Empty list: nothing scrolled.
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();

        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mainContent.getHeight();
        }

        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }

    /**
     * Called by subclasses once their data is ready; ends the loading state begun in onViewCreated
     * or resetView.
     */
    public void initPager() {
        // Set before setAdapter, which is when the pager first asks the adapter for pages.
        mAdapter.setShouldReload(mShouldReload);
        mPager.setAdapter(mAdapter);
        mIsLoading = false;

        // Rebuilds the menu so onPrepareOptionsMenu can enable add.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

        pbar.setVisibility(View.GONE);
        mCoordinatorView.setVisibility(View.VISIBLE);

        mPager.setVisibility(View.VISIBLE);

        // Stored for the offset listener's collapse test.
        headingHeight = getHeadingHeight();

    }

    /**
     * Returns to the loading state and detaches the adapter, so a later initPager can attach it
     * again.
     */
    public void resetView() {
        pbar.setVisibility(View.VISIBLE);
        mCoordinatorView.setVisibility(View.GONE);
        mIsLoading = true;
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
        mPager.setAdapter(null);
        mPager.setVisibility(View.GONE);
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK edit results count. A true item-delete extra schedules the redirect for
        // the next onStart, and any such result sets the reload flag that initPager hands to the
        // adapter.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_EDIT_ITEM) {
                if (data != null && data.getBooleanExtra(
                        "item-delete", false)) {
                    mShouldRedirectToListScreen = true;
                }
                mShouldReload = true;
            }
        }
    }

    /**
     * Shows the does-not-exist toast, then navigates to the given list fragment.
     */
    protected void notifyAndRedirectToListFragment(FragmentActivity activity, Fragment listFragment) {
        Toast.makeText(activity, R.string.error_entry_does_not_exist, Toast.LENGTH_LONG).show();
        ViewHelper.redirectFragment(activity, listFragment);
    }

    @Override
    public void onToggle() {
        Fragment fragment = mAdapter.getRegisteredFragment(mPager.getCurrentItem());
        if (fragment != null && fragment instanceof ScrollTabHolderFragment) {
        }
    }

    /**
     * Callback for the mark-read requests sent in onStart.
     */
    private class MarkReadRequestListener implements RequestListener<ResponseHolder> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(ResponseHolder responseHolder) {
        }
    }

    /**
     * Layout inflated into the collapsing header as the card.
     */
    public abstract int getInnerCardLayout();
    /**
     * Drawer position reported to MainActivity in onCreate.
     */
    protected abstract int getNavDrawerPosition();
    /**
     * Parent screen used for Up and after a deletion.
     */
    protected abstract Fragment getHierarchicalUpFragment();
    public abstract int getTitleResId();
    public abstract int getColorResId();
    public abstract int getIconResId();
    /**
     * Returns nothing; onCreate calls it before initializeAdapter reads CONTENT.
     */
    public abstract void getViewPagerTitle();

    /**
     * Kinds of id that onStart can place in the mark-read request.
     */
    public enum MarkRequestType {
        ENTRY, ENTITY, LEAD, NOTATION, ARTICLE
    }
}
