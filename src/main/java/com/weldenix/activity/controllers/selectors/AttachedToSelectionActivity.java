/*
 * Hosts a pager of AttachedToSelectionFragment pages, one for each type in the KEY_TYPES intent
 * extra, and keeps the one EntrySearchResponse the user has picked across all pages. Searching, by
 * the keyboard search action or the search button, hides the soft keyboard and calls
 * notifyDataSetChanged on the pager. Each page reads the current text and selection back through
 * getSearchText and getSelectedAttachedTo in its onStart. A pick on any page arrives in
 * onItemSelected, which stores it and pushes it to every registered page. Save returns the stored
 * entry and the echo value to the caller, and cancel returns RESULT_CANCELED with no data.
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
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.widgets.CustomViewPager;

public class AttachedToSelectionActivity extends SecureFragmentActivity
        implements FragmentPagerAdapterWrapper,
        AttachedToSelectionFragment.AttachedToSelectionListener
{
    private static final String TAG = AttachedToSelectionActivity.class.getSimpleName();
    public static final String KEY_SELECTION = "selection";
    public static final String KEY_SELECTION_MODE = "selection_mode";
    public static final String KEY_TYPES = "types";
    public static final String KEY_TITLES = "titles";
    public static final String KEY_ECHO = "echo";

    public static final int SINGLE = 1;

    private EntrySearchResponse entry;
    private int[] types;
    private int selectionMode;
    private EditText searchText;
    private ImageView mSearchButton;
    private CustomViewPager mCustomPager;
    /**
     * Read from the KEY_ECHO extra, 0 when absent, and put back unchanged into a saved result.
     */
    private int mEcho;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entity_selection);

        searchText = (EditText) findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the keyboard search action is consumed; returning false for any other
                // action leaves it to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow (searchText.getWindowToken(), 0);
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
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow (searchText.getWindowToken(), 0);
                mCustomPager.notifyDataSetChanged();
            }
        });

        Intent intent = getIntent();

        // types must be present, because getItem indexes it by pager position and onItemSelected
        // loops over its length.
        types = intent.getIntArrayExtra(KEY_TYPES);
        selectionMode = intent.getIntExtra(KEY_SELECTION_MODE, SINGLE);
        // May be null when the caller passes no prior selection; it is then returned as null on
        // save unless an item is picked.
        entry = intent.getParcelableExtra(KEY_SELECTION);

        String[] titles = intent.getStringArrayExtra(KEY_TITLES);
        mEcho = intent.getIntExtra(KEY_ECHO, 0);

        mCustomPager = (CustomViewPager) findViewById(R.id.custom_view_pager);
        // getItem reads types, searchText and entry, so all three are set before the pager is
        // given this activity as its page source.
        mCustomPager.init(this, getSupportFragmentManager(), titles);
        new SelectorActionBar(this).setTitle("Select Attached To");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.cancel:
                // Cancel discards any pick made here; the caller gets RESULT_CANCELED and no
                // intent data.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.save:
                Intent i = new Intent();
                i.putExtra(KEY_SELECTION, entry);
                i.putExtra(KEY_ECHO, mEcho);
                setResult(RESULT_OK, i);
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is created with the search text and selection current at this moment; the page
        // reads both from the activity again in its onStart.
        return AttachedToSelectionFragment.newInstance(types[position], searchText.getText().toString(), entry);
    }

    @Override
    public void onPageScrolled(int newPosition) {

    }

    public String getSearchText()
    {
        return searchText.getText().toString();
    }

    public EntrySearchResponse getSelectedAttachedTo() {
        return entry;
    }

    @Override
    public void onItemSelected(EntrySearchResponse entry) {
        // entry is null when the user taps the selected row again to clear it; the null is stored
        // and passed to every page.
        this.entry = entry;
        // Positions with no registered fragment are skipped; the other pages redraw their check
        // marks so that all tabs show the same pick.
        for (int i = 0; i < types.length; i++) {
            if (mCustomPager.getRegisteredFragment(i) != null && mCustomPager.getRegisteredFragment(i) instanceof AttachedToSelectionFragment) {
                AttachedToSelectionFragment fragment = (AttachedToSelectionFragment)mCustomPager.getRegisteredFragment(i);
                fragment.refreshSelectedEntry(entry);
            }
        }
    }
}
