/*
 * Card that shows one address, or a list of addresses, as read-only rows and, for branch cards, a
 * collapsible list of branch members. init inflates the card layout, makes a tap on the address
 * text open a maps search and starts the member list collapsed. bind fills the phone, fax and
 * address rows and hides any row that is blank after trimming. setIsBranchCard must be called with
 * true before setMembers, because setMembers hides the member section while the flag is false.
 * Whether the member section shows depends on two shared flags, isBranchCard and mShowEmployees.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.BranchMember;
import com.weldenix.activity.util.ViewHelper;

import java.util.List;

public class AddressCard extends LinearLayout {
    private static final String TAG = AddressCard.class.getSimpleName();
    private TextView mFieldLabel;
    private TextView mPhone;
    private TextView mFax;
    private TextView mAddress;
    private LinearLayout mContainer;
    private ImageView mEmployeesToggle;
    private LinearLayout mMembersContainer;
    private LinearLayout mToggleMembersContainer;
    private TextView mToggleState;
    private TextView mEmployeeCountView;
    /**
     * Set only through setIsBranchCard and false by default, so the member toggle row stays hidden
     * after init.
     */
    private boolean isBranchCard;
    /**
     * Passed to each EntityLinkView in setMembers; only the (Context, SpiceManager) constructor
     * sets it, and the two XML constructors leave it null.
     */
    private SpiceManager mSpiceManager;
    /**
     * Whether the member list is expanded; each tap on the toggle row flips it.
     */
    private boolean mShowEmployees;

    public AddressCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddressCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AddressCard(Context context, SpiceManager spiceManager) {
        super(context);
        mSpiceManager = spiceManager;
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.bg_card_field);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.card_address, this);
        mContainer = (LinearLayout) view.findViewById(R.id.container);
        mFieldLabel = (TextView) view.findViewById(R.id.field_label);
        mPhone = (TextView) view.findViewById(R.id.phone);
        mFax = (TextView) view.findViewById(R.id.fax);
        mAddress = (TextView) view.findViewById(R.id.address);
        mAddress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a maps search query from the shown address text, URL-encoded so that
                // spaces and commas survive inside the query string.
                String uriString = "http://maps.google.co.in/maps?q=" + Uri.encode(mAddress.getText().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uriString));
                // resolveActivity returns null when no installed app handles the view intent;
                // starting it anyway would throw ActivityNotFoundException, so a toast is shown
                // instead.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.error_failed_intent,Toast.LENGTH_SHORT).show();
                }
            }
        });

        mEmployeeCountView = (TextView) view.findViewById(R.id.employee_count);
        mToggleMembersContainer = (LinearLayout) view.findViewById(R.id.toggle_members_view);
        mMembersContainer = (LinearLayout) view.findViewById(R.id.member_container);
        mToggleState = (TextView) view.findViewById(R.id.toggle_label);
        mShowEmployees = false;
        // Runs before the toggle listener is attached, so the list starts collapsed and the label
        // shows the "show" string.
        toggleMembersContainerVisibility();
        mEmployeesToggle = (ImageView) view.findViewById(R.id.branch_employees_toggle);
        mToggleMembersContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowEmployees = !mShowEmployees;
                toggleMembersContainerVisibility();
            }
        });

        // isBranchCard is still false at this point, so the toggle row and member list stay hidden
        // until setIsBranchCard(true) is called.
        branchEmployeeDetailsVisibility();
    }

    /**
     * The member list needs both flags to be true. For example, with isBranchCard true and
     * mShowEmployees false, only the toggle row shows.
     */
    private void branchEmployeeDetailsVisibility() {
        mToggleMembersContainer.setVisibility(isBranchCard? VISIBLE : GONE);
        mMembersContainer.setVisibility(isBranchCard && mShowEmployees ? VISIBLE: GONE);
    }

    /**
     * Checks only mShowEmployees and not isBranchCard; it is reached from the toggle row, which is
     * hidden on non-branch cards.
     */
    private void toggleMembersContainerVisibility() {
        mMembersContainer.setVisibility(mShowEmployees? VISIBLE : GONE);
        mToggleState.setText(mShowEmployees? R.string.hide : R.string.show);
    }

    /**
     * Fills this card's single set of rows. Address type 0 gives a home label, 1 a work label and
     * 2 a billing label; any other type leaves the label empty.
     */
    public void bind(Address address) {
        String fieldLabel = "";

        if (address.getAddressType() == 0) {
            fieldLabel = "Home Address";
        } else if (address.getAddressType() == 1) {
            fieldLabel = "Work Address";
        } else if (address.getAddressType() == 2) {
            fieldLabel = "Billing Address";
        }

        mFieldLabel.setText(fieldLabel);

        String phoneStr = formatToNumberIfNotNull(address.getPhone());
        String faxStr = formatToNumberIfNotNull(address.getFax());

        setField(mPhone, phoneStr);
        setField(mFax, faxStr);
        setField(mAddress, address.getAddressString());

        ViewHelper.fixTextView(mPhone);
        ViewHelper.fixTextView(mFax);
        ViewHelper.fixTextView(mAddress);
    }

    /**
     * Null becomes an empty string, so setField hides the row; any other value is formatted for
     * display by PhoneNumberUtils.
     */
    private String formatToNumberIfNotNull(String numberString){
        return numberString == null ? "" : PhoneNumberUtils.formatNumber(numberString);
    }

    /**
     * Appends one address_details row per address to mContainer, each with a medium bottom margin.
     * Existing rows are not removed, so calling this twice shows each address twice. These rows
     * show no address-type label.
     */
    public void bind(List<Address> listAddresses) {
        for (Address address : listAddresses) {
            // Inflated with a null parent, so the layout params built below are the ones that
            // apply when the row is added.
            LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.address_details, null);
            TextView phone = (TextView) view.findViewById(R.id.phone);
            TextView fax = (TextView) view.findViewById(R.id.fax);
            TextView addressTv = (TextView) view.findViewById(R.id.address);

            setField(phone, formatToNumberIfNotNull(address.getPhone()));
            setField(fax, formatToNumberIfNotNull(address.getFax()));
            setField(addressTv, address.getAddressString());

            ViewHelper.fixTextView(phone);
            ViewHelper.fixTextView(fax);
            ViewHelper.fixTextView(addressTv);

            int space = getResources().getDimensionPixelOffset(R.dimen.space_medium);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, space);
            mContainer.addView(view, layoutParams);
        }
    }

    public void setFieldLabel(String label) {
        mFieldLabel.setText(label);
    }

    /**
     * Trims first, so a value of only spaces counts as empty. An empty or null value hides the
     * view with GONE instead of showing a blank row.
     */
    private void setField(TextView textView, String string) {
        if (string != null) {
            string = string.trim();
        }
        if (!TextUtils.isEmpty(string)) {
            textView.setText(string);
            textView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }
    }

    /**
     * Reapplies visibility at once, so a card that is already laid out reflects the new flag.
     */
    public void setIsBranchCard(boolean isBranchCard) {
        this.isBranchCard = isBranchCard;
        branchEmployeeDetailsVisibility();
    }

    /**
     * Needs setIsBranchCard(true) first; otherwise the section is hidden and nothing is added.
     * Members with an empty name are skipped and not counted. For example, three members with one
     * nameless add two link views and show the plural string for 2. Views are appended to the
     * container, not replaced.
     */
    public void setMembers(List<BranchMember> branchMembers) {
        if (branchMembers == null || !isBranchCard) {
            mToggleMembersContainer.setVisibility(GONE);
            mMembersContainer.setVisibility(GONE);
            return;
        }

        if (branchMembers.size() > 0) {
            int employeeCount = 0;
            for (int i = 0; i < branchMembers.size(); i++) {
                BranchMember branchMember = branchMembers.get(i);
                if (!TextUtils.isEmpty(branchMember.getName())) {
                    employeeCount ++;
                    EntityLinkView view = new EntityLinkView(getContext());
                    view.setTextSize(12);
                    view.bind(branchMember.getPerson(), mSpiceManager, branchMember.getPosition());
                    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Only the last list position gets no bottom margin. If that entry is skipped
                    // for an empty name, the last view actually added still keeps its margin.
                    if (i != branchMembers.size() - 1) {
                        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.space_medium);
                    }
                    mMembersContainer.addView(view, layoutParams);
                }
            }
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            String employeeString = getResources().getQuantityString(R.plurals.number_of_employees, employeeCount, employeeCount);
            SpannableString spannableString = new SpannableString(employeeString);
            // Underlines the whole count text, from index 0 to its full length.
            spannableString.setSpan(new UnderlineSpan(), 0, employeeString.length(), 0);
            mEmployeeCountView.setText(spannableString);
        }
        else {
            mToggleMembersContainer.setVisibility(GONE);
            mMembersContainer.setVisibility(GONE);
        }
    }
}
