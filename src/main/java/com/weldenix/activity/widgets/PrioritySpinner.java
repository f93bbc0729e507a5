/*
 * A spinner of priority stages drawn with a flag icon, selected by stage value rather than by
 * position. bind() either takes the stages directly or fetches the "Priority" stages with a
 * SpiceManager request. Both paths fill the adapter and select the stage whose value equals the id
 * passed to bind(). User selections report the stage value to a PrioritySelectionListener. The
 * adapter is created once by init(), which every constructor calls.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.projects.edit.SpinnerWithImageAdapter;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.EntryCustomStage;

import java.util.List;

public class PrioritySpinner extends Spinner {

    /**
     * Holds the stage value to select once items arrive, not an adapter position.
     */
    private int mId;
    private SpinnerWithImageAdapter<EntryCustomStage> prioritySpinnerAdapter;
    private PrioritySelectionListener mListener;

    public PrioritySpinner(Context context) {
        super(context);
        init();
    }

    public PrioritySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrioritySpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        prioritySpinnerAdapter = new SpinnerWithImageAdapter<>(getContext(), R.drawable.ic_flag);
        setAdapter(prioritySpinnerAdapter);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reports the stage's value, not its position.
                EntryCustomStage stage = prioritySpinnerAdapter.getItem(position);
                if (mListener != null) {
                    mListener.onPrioritySelected(stage.getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void bind(int id, SpiceManager spiceManager) {
        // mId is stored before the request starts, so the result selects against it when it
        // arrives. A second bind made before the first result arrives makes that first result
        // select the newer id.
        mId = id;
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        // The request passes its own cache key and its shorter cache duration, so SpiceManager may
        // answer from its cache instead of the network.
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(),
                priorityRequest.getShorterCacheDuration(), new ListCustomStageRequestListener());
    }

    public void bind(int id, List<EntryCustomStage> items) {
        mId = id;
        // A null list leaves the adapter and selection unchanged, though mId is still updated.
        if (prioritySpinnerAdapter != null && items != null) {
            prioritySpinnerAdapter.setItems(items);
            prioritySpinnerAdapter.notifyDataSetChanged();
            int selectedIdx = 0;
            // The last stage whose value equals mId wins, and if none matches position 0 is
            // selected. For example, values [1, 2, 3] with mId 3 select position 2, and mId 0
            // selects position 0.
            for (int i = 0; i < prioritySpinnerAdapter.getCount(); i++) {
                EntryCustomStage stage = prioritySpinnerAdapter.getItem(i);
                if (stage.getValue() == mId) {
                    selectedIdx = i;
                }
            }
            setSelection(selectedIdx);
        }
    }

    public void setPrioritySelectionListener(PrioritySelectionListener mListener) {
        this.mListener = mListener;
    }

    public interface PrioritySelectionListener {
        void onPrioritySelected(int value);
    }

    public final class ListCustomStageRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {
        public ListCustomStageRequestListener() {
            super(PrioritySpinner.this.getContext());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            // Repeats the fill-and-select steps of bind(int, List), using mId as it stands when
            // the result arrives.
            if (prioritySpinnerAdapter != null && entryCustomStages != null) {
                prioritySpinnerAdapter.setItems(entryCustomStages);
                prioritySpinnerAdapter.notifyDataSetChanged();
                int selectedIdx = 0;
                for (int i = 0; i < prioritySpinnerAdapter.getCount(); i++) {
                    EntryCustomStage stage = prioritySpinnerAdapter.getItem(i);
                    if (stage.getValue() == mId) {
                        selectedIdx = i;
                    }
                }
                setSelection(selectedIdx);
            }
        }
    }
}
