/*
 * Shows a tabbed picker for choosing one lead. The launching intent supplies an array of lead
 * types, the tab titles and an optional preselected lead, and the pager asks getItem for one
 * LeadSelectionFragment per type. Pressing search on the keyboard or tapping the search icon hides
 * the keyboard and calls notifyDataSetChanged on the pager; each fragment reads the current search
 * text back through getSearchText when it starts. When any fragment reports a click, the activity
 * stores the lead and pushes it to every registered fragment, so all pages show the same
 * selection. Save returns the stored lead as the result, and cancel returns RESULT_CANCELED.
 */
package com.weldenix.activity.controllers.selectors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.SecureFragmentActivity;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.widgets.CustomViewPager;

public class LeadSelectionActivity extends SecureFragmentActivity implements FragmentPagerAdapterWrapper, LeadSelectionFragment.LeadSelectionListener {

    private static final String TAG = LeadSelectionActivity.class.getSimpleName();

    public static final String KEY_TYPES = "types";
    public static final String KEY_TITLES = "titles";
    public static final String KEY_SELECTION = "selection";
    public static final String KEY_SELECTION_MODE = "selection_mode";

    /**
     * Default used for KEY_SELECTION_MODE when the launching intent does not carry that extra.
     */
    public static final int SINGLE = 1;

    private CustomViewPager mCustomPager;

    private int[] types;
    private int selectionMode;
    /**
     * The current selection, or null when nothing is chosen. New pages start from it, fragment
     * clicks replace it, and the save action returns it.
     */
    private LeadResponse mLead;
    private EditText searchText;
    private ImageView mSearchButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entity_selection);

        searchText = (EditText) findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. Any other action returns false so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    // The keyboard search key and the search icon both end in this same pager
                    // refresh.
                    mCustomPager.notifyDataSetChanged();
                    handled = true;
                }
                return handled;
            }
        });

        mSearchButton = (ImageView) findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                mCustomPager.notifyDataSetChanged();
            }
        });

        Intent intent = getIntent();
        // The array is indexed by page position in getItem and in onItemSelected, so it must hold
        // at least as many entries as the pager has pages.
        types = intent.getIntArrayExtra(KEY_TYPES);
        selectionMode = intent.getIntExtra(KEY_SELECTION_MODE, SINGLE);
        mLead = intent.getParcelableExtra(KEY_SELECTION);
        String[] titles = intent.getStringArrayExtra(KEY_TITLES);
        mCustomPager = (CustomViewPager) findViewById(R.id.custom_view_pager);
        // Passing this activity lets the pager call back into getItem (as a
        // FragmentPagerAdapterWrapper) to build each page.
        mCustomPager.init(this, getSupportFragmentManager(), titles);
        new SelectorActionBar(this).setTitle("Select Lead");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean result;

        switch (item.getItemId()) {
            case R.id.save:
                i = new Intent();
                // The caller receives whatever mLead holds at this moment. That is null if the
                // last click deselected the lead.
                i.putExtra(LeadSelectionActivity.KEY_SELECTION, mLead);
                setResult(RESULT_OK, i);
                finish();
                result = true;
                break;

            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is created with its type, the search text typed so far and the current
        // selection. Later changes reach it through onStart or refreshSelectedLead.
        return LeadSelectionFragment.newInstance(types[position], searchText.getText().toString(), mLead);
    }

    @Override
    public void onPageScrolled(int newPosition) {

    }

    //region Getters
    public String getSearchText() {
        return searchText.getText().toString();
    }

    public LeadResponse getSelectedLead() {
        return mLead;
    }
    //endregion

    @Override
    public void onItemSelected(LeadResponse lead) {
        mLead = lead;
        // Positions with no registered fragment are skipped, so only pages that currently exist
        // are refreshed. The lead may be null, which clears the highlight on every page.
        for (int i = 0; i != types.length; i++) {
            if (mCustomPager.getRegisteredFragment(i) != null && mCustomPager.getRegisteredFragment(i) instanceof LeadSelectionFragment) {
                LeadSelectionFragment fragment = (LeadSelectionFragment) mCustomPager.getRegisteredFragment(i);
                fragment.refreshSelectedLead(mLead);
            }
        }
    }
}
