/*
 * Shows the chosen entry as single-line, end-ellipsized text with an icon picked from its flags,
 * and on click opens a selection screen for a new choice. init binds the given entry and installs
 * the click handler. bind can be called again later to show a different choice.
 * launchEntitySelection starts the selector for a result that returns to the supplied fragment
 * under the given request code, and the chooser drawable prepared at construction is shown
 * whenever no entry is bound.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.selectors.AttachedToSelectionActivity;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.util.ViewHelper;

public class EntryChooserTextView extends WeldenixTextView {

    /**
     * Width and height asked of the icon factory for an entry's flag icon.
     */
    private static final int ICON_SIZE = 32;

    private Drawable icon;
    private IconFactory iconFactory;

    public EntryChooserTextView(Context context) {
        super(context, null, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public EntryChooserTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public EntryChooserTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    /**
     * Every constructor calls this, so iconFactory and the fallback icon exist before init or bind
     * run.
     */
    private void initialize() {
        iconFactory = new IconFactory(getContext());
        icon = ViewHelper.prepareChooserDrawable(getContext(), R.drawable.ic_wetc);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void init(final EntrySearchResponse entry, final int requestCode, final Fragment fragment) {
        bind(entry);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // titles and types are parallel arrays: the label at each index belongs to the
                // flag value at the same index, so a change to one list needs the matching change
                // at the same position in the other.
                String[] titles = {
                        EEntryFlags.None.repr(),
                        EEntryFlags.Project.repr(),
                        EEntryFlags.SupportCase.repr(),
                        EEntryFlags.ToDo.repr(),
                        EEntryFlags.Event.repr(),
                        EEntryFlags.Product.repr(),
                        EEntryFlags.Subscription.repr(),
                        EEntryFlags.Disbursement.repr(),
                };

                int[] types = {
                        EEntryFlags.None.value(),
                        EEntryFlags.Project.value(),
                        EEntryFlags.SupportCase.value(),
                        EEntryFlags.ToDo.value(),
                        EEntryFlags.Event.value(),
                        EEntryFlags.Product.value(),
                        EEntryFlags.Subscription.value(),
                        EEntryFlags.Disbursement.value(),
                };

                launchEntitySelection(titles, types, entry, requestCode, fragment);
            }
        });
    }

    /**
     * With an entry, its name replaces the text and a flag icon goes on the left; with null, only
     * the fallback icon is set on the right and the previous text stays. If the factory returns no
     * bitmap, the drawables set earlier are kept.
     */
    public void bind(EntrySearchResponse entry) {
        if (entry != null) {
            setText(entry.getName());

            Bitmap b = iconFactory.getBitmap(entry.getFlags(), ICON_SIZE, ICON_SIZE);
            if (b != null) {
                Drawable d = new BitmapDrawable(getContext().getResources(), b);
                // setCompoundDrawables draws with the drawable's own bounds, so without this the
                // icon would have no size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                setCompoundDrawables(d, null, null, null);
                setCompoundDrawablePadding(ViewHelper.dpToPixels(getContext(), 8));
            }
        } else {
            setCompoundDrawables(null, null, icon, null);
        }
    }

    /**
     * Nothing is launched without a fragment; the extras "titles", "types" and "selection" carry
     * the labels, their flag values and the current entry to the selector.
     */
    private void launchEntitySelection(String[] titles, int[] types, EntrySearchResponse attachedTo, int requestCode, Fragment fragment) {
        if (fragment != null) {
            Intent i = new Intent(fragment.getActivity(), AttachedToSelectionActivity.class);
            i.putExtra("titles", titles);
            i.putExtra("types", types);
            i.putExtra("selection", attachedTo);
            fragment.startActivityForResult(i, requestCode);
        }
    }

}
