/*
 * Base fragment that turns on its options menu, reads the current entity id from default shared
 * preferences, and styles the host's bars. initActionBar colours and titles the layout's toolbar
 * when there is one, or else the support action bar itself. For MainActivity hosts it also passes
 * the icon, colour and title on, except from BaseQuickaddFragment subclasses. setStatusBarColor
 * tints the drawer layout's status bar area when the layout has one.
 */
package com.weldenix.activity.controllers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.kb.ArticleAddEditActivity;
import com.weldenix.activity.core.ScrollTabHolderFragment;
import com.weldenix.activity.util.DevLogger;

public class BaseFragment extends ScrollTabHolderFragment {
    private static final String TAG = BaseFragment.class.getSimpleName();

    protected SharedPreferences mPrefs;
    /**
     * Current entity id read in onCreate, or -1 when none has been saved.
     */
    protected int mEntityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() != null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // If no activity is attached yet, mPrefs stays null and mEntityId stays 0.
            mEntityId = mPrefs.getInt("pref_entity_id", -1);
        }
    }

    protected void setStatusBarColor(int colorResId){
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Layouts without a drawer skip the tint.
        if (drawerLayout != null)
            drawerLayout.setStatusBarBackgroundColor(getResources().getColor(colorResId));
    }

    protected void initActionBar(int titleResId, int colorResId, int iconResId) {
        final Activity activity = getActivity();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                activity.setTitle(getString(titleResId));
                toolbar.setBackgroundResource(colorResId);
            }

            // ArticleAddEditActivity hosts are left out of the support action bar setup.
            if (activity instanceof AppCompatActivity
                    && !(activity instanceof ArticleAddEditActivity)) {
                final ActionBar actionbar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionbar != null) {
                    DevLogger.d(TAG,"DANA actionbar is not null");
                    actionbar.setDisplayUseLogoEnabled(false);
                    actionbar.setHomeButtonEnabled(true);
                    // Replaces all display option flags with this fixed bitmask in one call.
                    actionbar.setDisplayOptions(14);
                    // The action bar gets the colour and title itself only when there is no
                    // toolbar, because the toolbar branch above has already set them.
                    if (toolbar == null) {
                        actionbar.setBackgroundDrawable(new ColorDrawable(
                                getResources().getColor(colorResId)));
                        actionbar.setTitle(getString(titleResId));
                    }
                }
            }

            if (activity instanceof MainActivity && !(this instanceof BaseQuickaddFragment)) {
                DevLogger.d(TAG,"setActionbarAttributes()");
                ((MainActivity) activity).setActionbarAttributes(iconResId, colorResId, getString(titleResId));
            }
        }
    }
}
