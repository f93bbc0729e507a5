/*
 * Runs a ten-page intro pager whose last page is the login form, and goes straight to
 * LoginActivity when the pref_first_time_ever preference is false. onCreate sets up crash
 * reporting and Stetho debugging, checks that preference, then wires the pager, the page indicator
 * and a skip button. Each page change calls configureScreen, which recolours the shared background
 * image and hides the skip button on the login page. The caption, image and colour arrays are read
 * by page position, so their lengths must fit the page layout set by NUM_PAGES and LOGIN.
 */
package com.weldenix.activity.controllers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.viewpagerindicator.PageIndicator;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.intro.IntroScreenFragment;

import io.fabric.sdk.android.Fabric;

public class IntroScreenActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = IntroScreenActivity.class.getSimpleName();
    /**
     * Pages 0 to 8 are intro screens and page 9 (LOGIN) is the login fragment, so mScreenCaptions
     * and mScreenImgs need nine entries and mColorRes needs ten.
     */
    private static final int NUM_PAGES = 10;
    private static final int LOGIN = 9;

    private PagerAdapter mAdapter;

    private ViewPager mPager;
    private PageIndicator mIndicator;
    private TextView mSkipIntro;
    private ImageView mScreenBg;

    // Can be put to resources (strings.xml)
    private String[] mScreenCaptions = {
            "WORK[etc]\n" + "Your all-in-one business\nmanagement app",
            "Create, update, and manage contacts anytime, from anywhere",
            "Capture, assign, nurture, and close your sales leads",
            "Stay on top of projects and tasks with the projects module",
            "Never lose sight of important items and tasks with the smart dashboard",
            "Provide fast and reliable customer support anytime",
            "Collaborate with team members wherever you may be",
            "Keep track of receipts and expenses",
            "Log every hour with timer and timesheets"
    };

    /**
     * Read alongside mScreenCaptions by page position in getItem.
     */
    private int[] mScreenImgs = {
            R.drawable.intro_welcome,
            R.drawable.intro_contacts,
            R.drawable.intro_leads,
            R.drawable.intro_projects,
            R.drawable.intro_dashboard,
            R.drawable.intro_cases,
            R.drawable.intro_discussions,
            R.drawable.intro_expenses,
            R.drawable.intro_timesheets
    };

    /**
     * One colour per page including the login page, used either as a flat fill or as a tint in
     * configureScreenBackground.
     */
    private int[] mColorRes = {
            R.color.welcome,
            R.color.contacts_primary,
            R.color.green_primary,
            R.color.orange_primary,
            R.color.dashboard_primary,
            R.color.red_primary,
            R.color.bluelight_primary,
            R.color.finances_primary,
            R.color.orange_primary,
            R.color.graydark_darker
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_screen);

        // Crash reporting is set up before the rest of onCreate runs.
        Fabric.with(this, new Crashlytics());

        // Create an InitializerBuilder
        Stetho.InitializerBuilder initializerBuilder =
                Stetho.newInitializerBuilder(this);

        // Enable Chrome DevTools
        initializerBuilder.enableWebKitInspector(
                Stetho.defaultInspectorModulesProvider(this));

        // Enable command line interface
        initializerBuilder.enableDumpapp(
                Stetho.defaultDumperPluginsProvider(this));

        // Use the InitializerBuilder to generate an Initializer
        Stetho.Initializer initializer = initializerBuilder.build();

        // Initialize Stetho with the Initializer
        Stetho.initialize(initializer);

        // The preference defaults to true when unset, so the intro is shown until something stores
        // false; otherwise LoginActivity is started and this activity is finished.
        launchAuthenticationScreenIfNotFirstTimeEver();

        if (!isScreenHeightEnough()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mIndicator = (PageIndicator) findViewById(R.id.indicator);
        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        // This activity listens through the indicator, so page selections reach onPageSelected
        // from there rather than from the pager.
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        mScreenBg = (ImageView) findViewById(R.id.screen_bg);
        mSkipIntro = (TextView) findViewById(R.id.skip_intro);
        mSkipIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the login page; onPageSelected then hides this button.
                mPager.setCurrentItem(LOGIN);
            }
        });

        // Configures the first page shown, since onPageSelected is not called for it.
        configureScreen(mPager.getCurrentItem());
    }

    private boolean isScreenHeightEnough() {
        // screenHeightDp is the current height, so the result depends on orientation at launch: a
        // device whose landscape height is 360dp fails the check and is locked to portrait.
        return getResources().getConfiguration().screenHeightDp >= 480;
    }

    private void launchAuthenticationScreenIfNotFirstTimeEver() {
        boolean isFirstTime = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_first_time_ever", true);
        if (!isFirstTime) {
            launchAuthenticationScreen();
        }
    }

    private void launchAuthenticationScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the intro from the back stack, so Back from
        // login does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void configureScreen(int currentItem) {
        configureScreenBackground(currentItem);
        configureFooter(currentItem);
    }

    private void configureFooter(int currentItem) {
        mSkipIntro.setVisibility(currentItem == LOGIN ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        configureScreen(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void configureScreenBackground(int currentItem) {
        // Pages 1 to 8 get a flat colour fill; page 0 and login page 9 show intro_bg tinted with
        // their colour instead. Example: page 3 is plain orange_primary, while page 9 is intro_bg
        // tinted with graydark_darker.
        if (currentItem >= 1 && currentItem <= NUM_PAGES - 2) {
            mScreenBg.setImageDrawable(
                new ColorDrawable(this.getResources().getColor(mColorRes[currentItem])));
        } else {
            Drawable screenBackground = this.getResources().getDrawable(R.drawable.intro_bg);
            Drawable wrapperDrawable = DrawableCompat.wrap(screenBackground);
            // mutate gives this drawable its own state, so the tint does not spread to other users
            // of the same resource.
            wrapperDrawable = wrapperDrawable.mutate();
            // MULTIPLY darkens the image by the colour instead of covering it.
            DrawableCompat.setTintMode(wrapperDrawable, PorterDuff.Mode.MULTIPLY);
            DrawableCompat.setTint(wrapperDrawable,
                    this.getResources().getColor(mColorRes[currentItem]));

            mScreenBg.setImageDrawable(wrapperDrawable);
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called for positions 0 to NUM_PAGES - 1; position LOGIN never reads the caption or
            // image arrays, which is why they stop at index 8.
            return position == LOGIN  ? new LoginFragment() :
                IntroScreenFragment.newInstance(mScreenCaptions[position], mScreenImgs[position]);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
