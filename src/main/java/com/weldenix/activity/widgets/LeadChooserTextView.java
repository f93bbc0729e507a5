/*
 * A text field that names a chosen lead, or shows the leads icon as a prompt when no lead is
 * chosen. A click opens LeadSelectionActivity with status filters. init() must run first: it
 * prepares the icon that bind() shows for a null lead, binds the starting lead and installs the
 * click handler. The selection comes back to the fragment's onActivityResult under the given
 * request code.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.selectors.LeadSelectionActivity;
import com.weldenix.activity.models.ELeadStatus;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.util.ViewHelper;

public class LeadChooserTextView extends WeldenixTextView {

    private Drawable icon;

    public LeadChooserTextView(Context context) {
        // Every constructor uses chooserInitiatorStyle as the default style attribute, whatever
        // defStyle is passed.
        super(context, null, R.attr.chooserInitiatorStyle);
    }

    public LeadChooserTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
    }

    public LeadChooserTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
    }

    public void init(final LeadResponse lead, final int requestCode, final Fragment fragment) {
        icon = ViewHelper.prepareChooserDrawable(getContext(), R.drawable.ic_leads);
        bind(lead);
        // The handler captures the lead given to init, so a later bind() call changes the text but
        // not the lead sent as the current selection.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // titles and values are parallel arrays: position i of each describes the same
                // status, in the order Active, Win, Lose, All.
                final String[] titles = {
                        ELeadStatus.Active.repr(), ELeadStatus.Win.repr(),
                        ELeadStatus.Lose.repr(), ELeadStatus.All.repr()
                };
                final int[] values = {
                        ELeadStatus.Active.value(), ELeadStatus.Win.value(),
                        ELeadStatus.Lose.value(), ELeadStatus.All.value()
                };
                launchLeadSelection(titles, values, lead, requestCode, fragment);
            }
        });
    }

    public void bind(LeadResponse lead) {
        if (lead != null) {
            // A lead with a null or empty name shows "Unnamed Lead", and any bound lead clears the
            // compound drawables. A null lead keeps the current text and shows the icon at the end
            // position.
            if (TextUtils.isEmpty(lead.getName())) {
                setText("Unnamed Lead");
            } else {
                setText(lead.getName());
            }
            setCompoundDrawables(null, null, null, null);
        } else {
            setCompoundDrawables(null, null, icon, null);
        }
    }

    private void launchLeadSelection(String[] titles, int[] values, LeadResponse lead,
                                     int requestCode, Fragment fragment) {
        // With a null fragment nothing is launched. The extras "titles", "types" and "selection"
        // carry the labels, their status values and the current lead.
        if (fragment != null) {
            Intent intent = new Intent(fragment.getActivity(), LeadSelectionActivity.class);
            intent.putExtra("titles", titles);
            intent.putExtra("types", values);
            intent.putExtra("selection", lead);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

}
