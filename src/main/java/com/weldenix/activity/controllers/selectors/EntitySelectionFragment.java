/*
 * Shows one alphabetized, clickable list of entities for a single type inside the selection pager
 * and forwards item clicks to the host activity. The creation arguments supply the type flags, the
 * first search text, the selection mode and the selected list. onCreateView prefers the host
 * activity's live selection list and passes it, the mode and this fragment's SpiceManager to the
 * list view. onStart takes the search text and selection from the host again and resets the list
 * view only when the text differs from the last one used. The SpiceManager is started in onStart
 * and asked to stop in onStop.
 */
package com.weldenix.activity.controllers.selectors;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.AlphabetizedEntityListAdapter;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.widgets.cards.AlphabetizedEntityListView;

import java.util.ArrayList;

public class EntitySelectionFragment extends Fragment implements AlphabetizedEntityListAdapter.EntityItemListener
{
    public static final String KEY_SEARCH_WORD = "search_keyword";
    public static final String KEY_FLAG = "flag";
    private static final int ENTITY_TAG = 0;

    private String mSearchKeywords;
    private int mEntityFlags;
    private int mSelectionMode;
    private ArrayList<Entity> mSelectedEntities;
    private static final String TAG = EntitySelectionFragment.class.getSimpleName();
    private AlphabetizedEntityListView mAlphabetizedView;
    private EntitySelectedListener mListener;
    private SpiceManager spiceManager = new SpiceManager(RestService.class);
    /**
     * Null at first, so the first onStart always resets the list view with the current text.
     */
    private String prevKeyword;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type the type of view
     * @return A new instance of fragment EntitySelectionFragment.
     */
    public static EntitySelectionFragment newInstance(int type, String searchKeywords, int selectionMode, ArrayList<Entity> selectedEntities) {
        EntitySelectionFragment fragment = new EntitySelectionFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_FLAG, type);
        args.putString(KEY_SEARCH_WORD, searchKeywords);
        args.putInt(EntitySelectionActivity.KEY_SELECTION_MODE, selectionMode);
        args.putParcelableArrayList(EntitySelectionActivity.KEY_SELECTION, selectedEntities);
        fragment.setArguments(args);
        return fragment;
    }

    public interface EntitySelectedListener {
        void onItemSelected(Entity entity);
    }

    public EntitySelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement EntitySelectedListener; any other activity fails here with a
            // ClassCastException.
            mListener = (EntitySelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException((activity.toString() + " must implement EntitySelectedListener"));
        }
    }

    // we get the bundled arguments here, but we can't use them until the view has been created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mEntityFlags = bundle.getInt(KEY_FLAG, 0);
            mSearchKeywords = bundle.getString(KEY_SEARCH_WORD, "");
            // Read without a default, so a missing mode argument gives 0.
            mSelectionMode = bundle.getInt(EntitySelectionActivity.KEY_SELECTION_MODE);
            mSelectedEntities = bundle.getParcelableArrayList(EntitySelectionActivity.KEY_SELECTION);
        }

        // Falls back to an empty list when no selection argument was supplied.
        if (mSelectedEntities == null) {
            mSelectedEntities = new ArrayList<Entity>();
        }
    }

    // here we actually make use of the arguments we acquired in onCreate
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null && getActivity() instanceof EntitySelectionActivity) {
            // When the host is EntitySelectionActivity, the activity's own list object replaces
            // the one from the arguments, so this page sees the changes the activity makes in
            // place.
            mSelectedEntities = ((EntitySelectionActivity)getActivity()).getSelectedEntities();
        }
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.contact_list_fragment, container, false);
        mAlphabetizedView = (AlphabetizedEntityListView) rootView.findViewById(R.id.alphabetized_list);
        // The view is given this fragment's SpiceManager, which is started only in onStart.
        mAlphabetizedView.initWithAdapterAndSpiceManager(spiceManager);
        mAlphabetizedView.setClickable(true);
        mAlphabetizedView.setAdapterItemListener(this);
        mAlphabetizedView.setSelectionMode(mSelectionMode);
        mAlphabetizedView.setSelectedEntities(mSelectedEntities);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }

        Activity parentActivity = getActivity();
        if (isAdded() && parentActivity instanceof EntitySelectionActivity) {
            EntitySelectionActivity selectionActivity = (EntitySelectionActivity)parentActivity;
            mSearchKeywords = selectionActivity.getSearchText();
            mSelectedEntities = selectionActivity.getSelectedEntities();
        }

        // Comparing with prevKeyword keeps the list as it is when the fragment restarts with
        // unchanged text.
        if (!mSearchKeywords.equals(prevKeyword)) {
            prevKeyword = mSearchKeywords;
            mAlphabetizedView.reset(mSearchKeywords, mEntityFlags, ENTITY_TAG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    public void setOnEntitySelectedListener(EntitySelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(Entity entity) {
        // Clicks from the adapter reach the listener only when one is set, and the entity is
        // passed on as received.
        if (mListener != null) {
            mListener.onItemSelected(entity);
        }
    }

    public AlphabetizedEntityListAdapter getAdapter() {
        // The host calls this to redraw after a selection change; onCreateView must have run
        // first, since that is where mAlphabetizedView is set.
        return mAlphabetizedView.getAdapter();
    }
}
