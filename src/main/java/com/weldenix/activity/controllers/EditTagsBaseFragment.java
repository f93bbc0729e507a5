/*
 * Lets a user choose which tags from a server-provided list apply to an entry, showing each chosen
 * tag as a removable row. onStart fetches tags of the subclass's type through this fragment's own
 * SpiceManager. The success listener turns the entry's current tags into positions in that list,
 * and initTags then marks each entry tag kept or for removal, redraws the rows and hands the list
 * back through setEntryTag. The selection dialog and each row's remove icon both rerun initTags
 * with new positions, so selections are kept as index lists into mTags.
 */
package com.weldenix.activity.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.TagsRequest;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.MultiChoiceDialogFragment;
import com.weldenix.activity.widgets.RemovableItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment to edit, add and remove an entry's tags.
 */
public abstract class EditTagsBaseFragment extends Fragment implements MultiChoiceDialogFragment.MultiChoiceDialogListener<Tag> {
    private static final String TAG = EditTagsBaseFragment.class.getSimpleName();

    /**
     * Owned by this fragment: started in onStart and asked to stop in onStop, so tag requests
     * follow the fragment's visible lifetime.
     */
    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);

    private TextView mManage;
    private LinearLayout mContainer;

    /**
     * Positions in mTags of the currently chosen tags; passed to the dialog as its initial
     * selection and rebuilt on each tag response.
     */
    private ArrayList<Integer> mSelectedItems;
    private List<Tag> mTags;

    /**
     * The entry's tags as supplied by the subclass; when non-null, initTags edits this list in
     * place and sets each tag's remove flag, so an unselected tag stays in the list marked for
     * removal instead of disappearing.
     */
    private List<Tag> mEntryTags;

    @Override
    public void onStart() {
        super.onStart();
        // The guard keeps a manager that is already running from being started twice.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
        // Issued on every start, so returning to the fragment reloads the tag list and recomputes
        // the selection.
        TagsRequest contactTagsRequest = new TagsRequest(getTagType());
        spiceManager.execute(contactTagsRequest, new TagsRequestListener());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelectedItems = new ArrayList<>();
        mTags = new ArrayList<>();

        // Read once at creation; if it is null, initTags builds a fresh list on each call instead.
        mEntryTags = getEntryTags();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.project_edit_tags, container, false);

        mContainer = (LinearLayout) rootView.findViewById(R.id.tags_container);
        mManage = (TextView) rootView.findViewById(R.id.manage_tags);
        mManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultiChoiceDialog();
            }
        });

        return rootView;
    }

    private void showMultiChoiceDialog() {
        // The dialog gets the current positions and the full tag list, and reports back through
        // onOkay or onCancel on this fragment.
        MultiChoiceDialogFragment<Tag> selector = MultiChoiceDialogFragment.newInstance("Select Tags", mSelectedItems);
        selector.setSelectionItems(mTags);
        selector.setOnMultiChoiceDialogListener(EditTagsBaseFragment.this);
        selector.show(getFragmentManager(), "MultiChoiceDialogFragment");
    }

    @Override
    public void onOkay(ArrayList<Integer> selectedItems) {
        initTags(selectedItems);
    }

    @Override
    public void onCancel() {

    }

    /**
     * Each selected value must be a valid position in mTags. Example: mTags [A, B, C], entry tags
     * [B], selection [0]: A is appended with remove false, B is not selected so it is flagged for
     * removal, only A gets a row, and setEntryTag receives [B(remove), A].
     */
    private void initTags(ArrayList<Integer> selectedItems) {
        mContainer.removeAllViews();

        List<Tag> added_removed_tags = mEntryTags != null ? mEntryTags : new ArrayList<Tag>();

        for (Integer i : selectedItems) {
            Tag tag = mTags.get(i);
            // contains and indexOf compare by Tag.equals, so a matching entry tag object is
            // updated rather than added a second time.
            if (!added_removed_tags.contains(tag)) {
                // adding possible tag
                tag.setRemove(false);
                added_removed_tags.add(tag);
            } else {
                // keeping an already added tag
                int index = added_removed_tags.indexOf(tag);
                Tag added_tag = added_removed_tags.get(index);
                added_tag.setRemove(false);
            }
        }

        //changing removed tags to removal
        for (Tag added_tag : added_removed_tags) {
            boolean toRemove = true;
            for (Integer i : selectedItems) {
                Tag tag = mTags.get(i);
                if (added_tag.equals(tag)) {
                    toRemove = false;
                    break;
                }
            }
            if (toRemove) {
                added_tag.setRemove(true);
            }
        }

        //adding tag views
        for (Tag added_tag : added_removed_tags) {
            if (!added_tag.isRemove()) {
                // Rows carry the tag's position in mTags, not in the entry list, so a row's remove
                // callback maps straight back to a selection value.
                for (int i = 0; i < mTags.size(); i++) {
                    Tag tag = mTags.get(i);
                    if (tag.equals(added_tag)) {
                        mContainer.addView(createItemView(i));
                        break;
                    }
                }
            }
        }

        // The whole list goes back, including tags flagged for removal, so the subclass can tell
        // kept tags from deleted ones.
        setEntryTag(added_removed_tags);
    }

    public View createItemView(int index) {
        Tag tag = mTags.get(index);
        // The row keeps index and hands it back to its remove callback.
        final RemovableItemView view = new RemovableItemView(getActivity(), index, tag.toString());

        view.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
            @Override
            public void removeIconClicked(int index) {
                mContainer.removeView(view);

                if (mSelectedItems.contains(index)) {
                    // Integer.valueOf makes this remove(Object), deleting the matching value;
                    // remove(int) would delete by list position instead.
                    mSelectedItems.remove(Integer.valueOf(index));
                }
                // Rebuilding from the shortened selection flags that tag for removal in the entry
                // list and redraws the remaining rows.
                initTags(mSelectedItems);
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    private class TagsRequestListener extends BasePendingRequestListener<Tag.List> {

        public TagsRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(Tag.List response) {
            // Replacing mTags makes old positions meaningless, so the selection is cleared and
            // rebuilt by matching entry tags. Example: response [A, B, C] with entry tags B (kept)
            // and C (flagged remove) gives selection [1].
            mTags = response;
            mSelectedItems.clear();

            if (mEntryTags != null) {
                for (int i = 0; i < mTags.size(); i++) {
                    int entryIndex = mEntryTags.indexOf(mTags.get(i));
                    // Entry tags already flagged for removal are not selected again.
                    if (entryIndex >= 0 && !mEntryTags.get(entryIndex).isRemove()) {
                        mSelectedItems.add(i);
                    }
                }
            }

            initTags(mSelectedItems);
        }

    }

    /**
     * Subclasses supply the tag type sent in TagsRequest and the entry's starting tags, and
     * receive the edited list through setEntryTag.
     */
    protected abstract String getTagType();
    protected abstract List<Tag> getEntryTags();
    protected abstract void setEntryTag(List<Tag> tags);

}
