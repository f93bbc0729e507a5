/*
 * Shows the contacts list, lets the user filter it by contact type and by tag from a right-hand
 * drawer, and opens, creates, edits, dials or emails contacts. onCreate builds one
 * SearchableEntityListView that outlives the fragment's views and starts a tag request. When the
 * tags arrive, they are ordered system-first and turned into filter groups in the FiltersView.
 * Filter choices live in two string fields mirrored to default SharedPreferences. getRequestParams
 * turns the current choices into an entity type flag and a tag id for the list reload, saving them
 * each time.
 */
package com.weldenix.activity.controllers.contacts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.EntityListAdapterMain;
import com.weldenix.activity.controllers.AdapterFactory;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.contacts.edit.ContactAddEditActivity;
import com.weldenix.activity.controllers.contacts.view.ViewEntityFragment;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.TagsRequest;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.FiltersView;
import com.weldenix.activity.widgets.SearchableEntityListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ContactsFragment extends BaseModuleListFragment implements EntityListAdapterMain.EntityItemWithContextualListener {
    public static final String CONTACT_PREFERENCE_KEY_TYPE = "contact_filter_type";
    public static final String CONTACT_PREFERENCE_KEY_TAG = "contact_filter_tag";
    private final static String TAG = ContactsFragment.class.getSimpleName();
    private SearchableEntityListView mSearchableEntityListView;
    private FiltersView mFiltersView;
    private DrawerLayout mDrawerLayout;
    /**
     * Holds one of the "id-*" choice keys, or "" before preferences are read; readPreferences
     * defaults it to "id-all".
     */
    private String typeFilterValue = "";
    /**
     * Holds a tag id as a decimal string, or "" for no tag filter.
     */
    private String tagFilterValue = "";
    /**
     * Stays null until the tag request succeeds, so onStart can rebuild the filters only once the
     * tags have loaded at least once.
     */
    private ArrayList<Tag> tagSystemFirstList;

    @Override
    protected int getTitleResId() {
        return R.string.contacts;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_contacts;
    }

    @Override
    protected int getColorResId() {
        return R.color.contacts_primary;
    }

    @Override
    protected int getNavDrawerPosition() {
        return 1;
    }

    @Override
    protected void refreshDataViewSwipe() {
        mSearchableEntityListView.loadData();
    }

    public void setSwipeLayoutIsRefreshing(boolean refreshing) {
        mSwipeLayout.setRefreshing(refreshing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // getRequestParams saves the filters on every call, also before the filter groups are
        // built, so it must start from the saved ones.
        readPreferences();

        // Built once per fragment instance, not per view, so the list and its adapter survive view
        // recreation such as returning from the back stack.
        mSearchableEntityListView = new SearchableEntityListView(getActivity(), AdapterFactory.Type.MAIN, spiceManager);
        mSearchableEntityListView.setClickable(true);
        mSearchableEntityListView.setAdapterItemListener(this);
        mSearchableEntityListView.setHostFragment(this);

        TagsRequest tagsRequest = new TagsRequest("Entity");
        // The cache key and duration let a cached tag list answer instead of a new network call;
        // the listener builds the tag filter group from the result.
        spiceManager.execute(tagsRequest, tagsRequest.getCacheKey(), tagsRequest.getCacheDuration(), new TagsRequestListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.contact_darker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the list view is inserted into it by hand
        // below.
        final View v = inflater.inflate(R.layout.contact_module_list, null);

        removeAlphabetizedViewFromPreviousParent();

        final ViewGroup root = (ViewGroup) v.findViewById(R.id.swipe_container);
        // Index 0 places the list as the first child of the swipe container.
        root.addView(mSearchableEntityListView, 0);

        // Exposes the inner ListView through the field that the base class works with.
        listView = mSearchableEntityListView.getListView();

        return v;
    }

    // If the mSearchableEntityListView has a parent we cannot re-add
    // it to the layout so we remove it.
    private void removeAlphabetizedViewFromPreviousParent() {
        ViewParent parent = mSearchableEntityListView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mSearchableEntityListView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the filter groups when the fragment comes back with tags already loaded; on the
        // first start the list is still null, so initFilterContent does nothing and the tag
        // listener builds the groups later.
        initFilterContent(tagSystemFirstList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which also refreshes the list after returning from the detail
        // fragment or the add/edit activity.
        mSearchableEntityListView.loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_list_contact_add_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.filter: {
                // The filter drawer sits on the END edge, so this item toggles it open or closed.
                boolean isOpened = mDrawerLayout.isDrawerOpen(Gravity.END);
                if (isOpened) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                } else {
                    mDrawerLayout.openDrawer(Gravity.END);
                }

                handled = true;
                break;
            }

            case R.id.person: {
                Intent i = new Intent(getActivity(), ContactAddEditActivity.class);
                // A primary key of 0 with a type flag opens the add/edit activity for a new
                // Person; the Company case below differs only in the flag.
                i.putExtra("primary_key", 0);
                i.putExtra("entity-id", EEntityFlags.Person.value());
                startActivityForResult(i, 1);

                handled = true;
                break;
            }

            case R.id.company: {
                Intent i = new Intent(getActivity(), ContactAddEditActivity.class);
                i.putExtra("primary_key", 0);
                i.putExtra("entity-id", EEntityFlags.Company.value());
                startActivityForResult(i, 1);

                handled = true;
                break;
            }
        }

        if (!handled) {
            // Unhandled items, such as home or navigation, fall through to the base class.
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    protected void initUI() {
        // Looks up views in getView(), so it must run after onCreateView; initFilterContent and
        // getRequestParams depend on mFiltersView being set here.
        mDrawerLayout = (DrawerLayout) getView().findViewById(R.id.right_drawer_layout);
        mFiltersView = (FiltersView) getView().findViewById(R.id.filter_view);
        mFiltersView.hideSearchBox();
        mFiltersView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {
            @Override
            public void onApplyClicked(String searchWord, HashMap<String, String> values) {

                // Without a network the drawer stays open and no filtering happens.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    mDrawerLayout.closeDrawer(Gravity.END);

                    // Ignores the callback's arguments and reads the search word and filters back
                    // from the FiltersView; args[0] is the type flag and args[1] the tag id.
                    int[] args = getRequestParams();
                    mSearchableEntityListView.reset(mFiltersView.getSearchWord(), args[0], args[1]);

                } else {
                    Crouton.makeText(getActivity(),
                            "Unable to perform action. You must be connected to the internet", Style.ALERT).show();
                }
            }
        });
    }

    /**
     * Converts the filter map into {type flag, tag id}, copying each value into the fields as it
     * goes. For example, {"id":"id-company","tags":"7"} yields {Company.value(), 7}. A missing key
     * or an unrecognised "id-*" value leaves that slot at 0, the same value used for "id-all" and
     * for no tag.
     */
    public int[] getRequestParams() {
        int[] args = new int[2];

        HashMap<String, String> hm = mFiltersView.getFilterValues();
        if (hm.isEmpty()) {
            // Before the filter groups are built, the saved filters stand for them.
            hm.put("id", typeFilterValue);
            hm.put("tags", tagFilterValue);
        }
        Set<String> s = hm.keySet();
        for (String key : s) {
            String value = hm.get(key);
            if (key.equals("id")) {
                typeFilterValue = value;

                if (value.equals("id-all")) {
                    args[0] = 0;
                } else if (value.equals("id-person")) {
                    args[0] = EEntityFlags.Person.value();
                } else if (value.equals("id-company")) {
                    args[0] = EEntityFlags.Company.value();
                } else if (value.equals("id-employee")) {
                    args[0] = EEntityFlags.Employee.value();
                } else if (value.equals("id-workgroup")) {
                    args[0] = EEntityFlags.Workgroup.value();
                }
            } else if (key.equals("tags")) {
                tagFilterValue = value;

                int tagId;
                if (!TextUtils.isEmpty(value)) {
                    // Tag values are the ids that initFilterContent wrote into the choices, so
                    // they parse as ints; any non-numeric text makes Integer.parseInt throw
                    // NumberFormatException.
                    tagId = Integer.parseInt(value);
                    args[1] = tagId;
                } else {
                    args[1] = 0;
                }
            }
        }

        writePreferences();

        return args;
    }

    private void readPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        typeFilterValue = prefs.getString(CONTACT_PREFERENCE_KEY_TYPE, "id-all");
        tagFilterValue = prefs.getString(CONTACT_PREFERENCE_KEY_TAG, "");
    }

    private void writePreferences() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = p.edit();
        editor.putString(CONTACT_PREFERENCE_KEY_TYPE, typeFilterValue);
        editor.putString(CONTACT_PREFERENCE_KEY_TAG, tagFilterValue);
        // apply() writes asynchronously, so a readPreferences call right after still sees the new
        // values through the in-memory SharedPreferences.
        editor.apply();
    }

    /**
     * Maps a saved type key to its row in typeFilterChoices; row 0 is the group header, so
     * "id-all" is 1 and "id-workgroup" is 5. Any other string returns 0.
     */
    private int getTypeFilterIndex(String typeFilterVa) {
        if (typeFilterVa.equals("id-all")) {
            return 1;
        } else if (typeFilterVa.equals("id-person")) {
            return 2;
        } else if (typeFilterVa.equals("id-company")) {
            return 3;
        } else if (typeFilterVa.equals("id-employee")) {
            return 4;
        } else if (typeFilterVa.equals("id-workgroup")) {
            return 5;
        }

        return 0;
    }

    /**
     * A null list returns without touching the filter view. Otherwise both groups are cleared and
     * rebuilt, with the saved choices re-read so the pre-checked rows match what was last applied.
     */
    public void initFilterContent(List<Tag> contactTagsList) {

        if (contactTagsList != null) {
            readPreferences();

            mFiltersView.removeAllFilters();

            // Each group's first row is {filter key, header label}; the rows after it are {value,
            // label}. The value is what getFilterValues reports for that key.
            String[][] typeFilterChoices = new String[][] {
                    {"id", "TYPE"},
                    {"id-all", "ALL"},
                    {"id-person", "PERSON"},
                    {"id-company", "COMPANY"},
                    {"id-employee", "EMPLOYEE"},
                    {"id-workgroup", "WORKGROUP"},
            };

            mFiltersView.addGroupCustomDefaultChecked(typeFilterChoices, getTypeFilterIndex(typeFilterValue));

            if (contactTagsList != null) {
                // Row 1 is "ALL" with the empty value, and the default check stays on it when the
                // saved tag is empty or matches no loaded tag.
                int selectedIndex = 1;
                // Two extra rows hold the header and "ALL"; tag i lands in row i + 2. For example,
                // with three tags where the saved value equals the second tag's id, selectedIndex
                // becomes 3.
                String[][] tagFilterChoices = new String[contactTagsList.size() + 2][2];
                tagFilterChoices[0][0] = "tags";
                tagFilterChoices[0][1] = "TAGS";
                tagFilterChoices[1][0] = "";

                for (int i = 0; i < contactTagsList.size(); i++) {
                    tagFilterChoices[i + 2][0] = String.valueOf(contactTagsList.get(i).getTagID());
                    tagFilterChoices[i + 2][1] = contactTagsList.get(i).getName().toUpperCase();
                    if (tagFilterValue.equals(String.valueOf(contactTagsList.get(i).getTagID()))) {
                        selectedIndex = i + 2;
                    }
                }
                tagFilterChoices[1][1] = "ALL";
                mFiltersView.addGroupCustomDefaultChecked(tagFilterChoices, selectedIndex);
            }
        }
    }

    @Override
    public void onClick(Entity entity) {
        // open details fragment
        Fragment fragment = ViewEntityFragment.newInstance(entity.getEntityID(), entity.getTypeInt());
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Replaces the whole content frame and adds the change to the back stack, so Back returns
        // to this list, which then reloads in onResume.
        fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onEditClicked(Entity entity) {
        Intent i = new Intent(getActivity(), ContactAddEditActivity.class);
        i.putExtra("primary_key", entity.getEntityID());
        // Passes the real key and the entity's type so the same activity opens in edit mode; the
        // add menu items use key 0 instead.
        i.putExtra("entity-id", entity.getTypeInt());
        startActivityForResult(i, 1);
    }

    @Override
    public void onMobileClicked(Entity entity) {
        if (!TextUtils.isEmpty(entity.getMobile())) {
            String uri = "tel:" + entity.getMobile().trim();
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed. If no app can resolve it, nothing happens and no message is shown.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));

            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            // Covers both null and empty mobile numbers, since TextUtils.isEmpty treats them
            // alike.
            Crouton.makeText(getActivity(), "No mobile available", Style.ALERT).show();
        }
    }

    @Override
    public void onEmailClicked(Entity entity) {
        if (!TextUtils.isEmpty(entity.getEmail())) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this

            String[] addresses = {entity.getEmail()};
            intent.putExtra(Intent.EXTRA_EMAIL, addresses); // recipients
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            Crouton.makeText(getActivity(), "No email available", Style.ALERT).show();
        }
    }

    private class TagsRequestListener implements RequestListener<Tag.List> {

        /**
         * A failed request leaves tagSystemFirstList null, so no filter groups are built and
         * getRequestParams works from the saved preference values alone.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(final Tag.List tags) {

            // Splits the tags into system and non-system in one pass, then joins them, so system
            // tags come first and each part keeps the server's order. For example, [a, S1, b, S2]
            // becomes [S1, S2, a, b].
            tagSystemFirstList = new ArrayList<>();
            List<Tag> tagNonSystemOnly = new ArrayList<>();
            for (Tag tag : tags) {
                if (tag.isSystemTag()) {
                    tagSystemFirstList.add(tag);
                } else {
                    tagNonSystemOnly.add(tag);
                }
            }
            tagSystemFirstList.addAll(tagNonSystemOnly);

            initFilterContent(tagSystemFirstList);
        }
    }
}
