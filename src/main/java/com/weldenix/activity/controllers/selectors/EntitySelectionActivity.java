/*
 * Hosts a pager of EntitySelectionFragment pages, one for each type in the KEY_TYPES intent extra,
 * and keeps the list of selected Entity objects that all of them share. The search field and the
 * search button hide the soft keyboard and call notifyDataSetChanged on the pager. Pages read the
 * current text and the selection list through getSearchText and getSelectedEntities when they
 * start. A pick on any page reaches onItemSelected, which rewrites the list in place and asks each
 * registered page's adapter to redraw. Save returns the list and the echo value, and cancel
 * returns RESULT_CANCELED.
 */
package com.weldenix.activity.controllers.selectors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.weldenix.activity.adapters.AlphabetizedEntityListAdapter;
import com.weldenix.activity.controllers.SecureFragmentActivity;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.presentation.core.TypefaceSpan;
import com.weldenix.activity.widgets.CustomViewPager;

import java.util.ArrayList;

public class EntitySelectionActivity extends SecureFragmentActivity
        implements FragmentPagerAdapterWrapper,
        EntitySelectionFragment.EntitySelectedListener
{
    private static final String TAG = "EntitySelectionActivity";
    public static final String KEY_SELECTION = "selection";
    public static final String KEY_SELECTION_MODE = "selection_mode";
    public static final String KEY_TYPES = "types";
    public static final String KEY_TITLES = "titles";
    public static final String KEY_ECHO = "echo";

    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;

    /**
     * The same list object is handed to pages through getSelectedEntities, so it is changed in
     * place and never replaced.
     */
    private ArrayList<Entity> selectedEntities;
    private int[] types;
    private int selectionMode;
    private EditText searchText;
    private CustomViewPager mCustomPager;
    private ImageView mSearchButton;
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

        types = intent.getIntArrayExtra(KEY_TYPES);
        // Defaults to SINGLE; the value is only forwarded to each page through getItem.
        selectionMode = intent.getIntExtra(KEY_SELECTION_MODE, SINGLE);
        // The caller must supply this list, because onItemSelected clears and fills it in place.
        selectedEntities = intent.getParcelableArrayListExtra(KEY_SELECTION);

        String[] titles = intent.getStringArrayExtra(KEY_TITLES);
        // Read from KEY_ECHO, 0 when absent, and returned unchanged with a saved result.
        mEcho = intent.getIntExtra(KEY_ECHO, 0);

        mCustomPager = (CustomViewPager) findViewById(R.id.custom_view_pager);
        mCustomPager.init(this, getSupportFragmentManager(), titles);
        new SelectorActionBar(this).setTitle("Select Contact");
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
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.save:
                Intent i = new Intent();
                // The selection goes back as a parcelable list extra; it is empty if
                // onItemSelected last received null.
                i.putParcelableArrayListExtra(KEY_SELECTION, selectedEntities);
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
        // Each page starts from the search text at creation time and the shared selection list;
        // the page reads the text again in its onStart.
        return EntitySelectionFragment.newInstance(types[position], searchText.getText().toString(), selectionMode, selectedEntities);
    }

    @Override
    public void onPageScrolled(int newPosition) {

    }

    public String getSearchText()
    {
        return searchText.getText().toString();
    }

    public ArrayList<Entity> getSelectedEntities() {
        return selectedEntities;
    }

    @Override
    public void onItemSelected(Entity entity) {
        // Whatever the mode, a pick leaves at most one entity: the list is cleared, and then the
        // entity is added unless it is null.
        selectedEntities.clear();
        if (entity != null) {
            selectedEntities.add(entity);
        }

        // Only registered EntitySelectionFragment pages are redrawn; instanceof is false for
        // positions that have no fragment.
        for (int i = 0; i < types.length; i++) {
            if (mCustomPager.getRegisteredFragment(i) instanceof EntitySelectionFragment) {
                EntitySelectionFragment fragment = (EntitySelectionFragment)mCustomPager.getRegisteredFragment(i);
                if (fragment != null) {
                    AlphabetizedEntityListAdapter adapter = fragment.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setActionBarTitle(String actionBarTitle)
    {
        ActionBar actionBar = getSupportActionBar();
        // The span is applied over the whole title text, and nothing happens when the activity has
        // no support action bar.
        if (actionBar != null) {

            SpannableString spannableTitle = new SpannableString("Select Contact");
            spannableTitle.setSpan(new TypefaceSpan(this, 1), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(spannableTitle);
        }
    }
}
