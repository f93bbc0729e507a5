/*
 * A spinner over Identifiable items that tracks the id of the selected item rather than its
 * position. bind() replaces the items and selects the one whose id matches a remembered id.
 * Selections delivered to the listener update that id and notify a
 * NetworkSpinnerSelectionListener. Lookups by id search the adapter linearly. All items go through
 * one ArrayAdapter created in init(), which every constructor calls.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.crashlytics.android.Crashlytics;
import com.weldenix.activity.R;

import java.util.List;

public class NetworkSpinner<T extends Identifiable> extends AppCompatSpinner {
    private ArrayAdapter<T> mAdapter;
    private int mId;
    private NetworkSpinnerSelectionListener mListener;

    public NetworkSpinner(Context context) {
        super(context);
        init();
    }

    public NetworkSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NetworkSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init();
    }

    /**
     * Replaces the items without touching mId or choosing a selection by id.
     */
    public void bindChoices(List<T> choice) {
        mAdapter.clear();
        mAdapter.addAll(choice);
    }

    private void init() {
        mAdapter = new ArrayAdapter<>(getContext(), R.layout.weldenix_spinner_item, R.id.text);
        mAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        setAdapter(mAdapter);
        // Sets a boolean custom key in Crashlytics each time a spinner is initialised.
        Crashlytics.setBool("COULD BE NETWORK SPINNER", true);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection delivered here stores the item's id in mId, so getIdentifiableId
                // reflects the latest selection.
                T item = (T) getItemAtPosition(position);
                mId = item.getId();
                if (mListener != null) {
                    mListener.onSelection(item.getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void bind(int id, List<T> list) {
        // A null list leaves the spinner empty while mId still keeps the given id.
        mId = id;
        mAdapter.clear();
        if (list != null) {
            updateSelection(list);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelection(List<T> list) {
        mAdapter.addAll(list);
        int selectedIdx = 0;
        // The last item whose id matches mId wins, and with no match position 0 is selected. For
        // example, ids [4, 7, 9] with mId 7 select position 1, and mId 5 selects position 0.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            T item = mAdapter.getItem(i);
            if (item.getId() == mId) {
                selectedIdx = i;
            }
        }
        setSelection(selectedIdx);
    }

    public void bind(T item, List<T> list) {
        // A null item keeps the previously remembered id, and the new list is reselected against
        // it.
        if (item != null) {
            mId = item.getId();
        }
        mAdapter.clear();
        if (list != null) {
            updateSelection(list);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setNetworkSpinnerSelection(NetworkSpinnerSelectionListener listener) {
        this.mListener = listener;
    }

    public T getItemFromId(int identifiableId) {
        T item = null;
        // Returns the first item with the id, or null when none matches.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getId() == identifiableId) {
                item = mAdapter.getItem(i);
                break;
            }
        }
        return item;
    }

    @Override
    public T getSelectedItem() {
        T item = null;
        // Returns null for an empty adapter instead of asking it for a position.
        if (mAdapter.getCount() > 0) {
            int idx = getSelectedItemPosition();
            item = mAdapter.getItem(idx);
        }
        return item;
    }

    public void setSelectItemById(int id) {
        // Leaves the selection unchanged when no item has the id.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getId() == id) {
                setSelection(i);
                break;
            }
        }
    }

    public int getIdentifiableId() {
        return mId;
    }

    public interface NetworkSpinnerSelectionListener {
        void onSelection(int id);
    }
}
