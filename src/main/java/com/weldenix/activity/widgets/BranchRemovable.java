/*
 * Editable form row for one Branch: its name plus the first of its addresses. If the branch has at
 * least one address, that address is shown, bound field by field through TextFieldToAddressField,
 * and its type and country follow the spinners. With no addresses, the address fields and spinners
 * are left unbound and get no adapter. The branch name is written back on every text change and
 * again on focus loss. The remove icon passes the branch to the listener set with
 * setRemovableItemViewListener.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import com.weldenix.activity.FixedData;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.Branch;
import com.weldenix.activity.presentation.presenters.OnEditTextChangeListener;
import com.weldenix.activity.presentation.presenters.TextFieldToAddressField;

import java.util.ArrayList;

public class BranchRemovable extends FrameLayout {
    private EditText mBranchName;
    private EditText mPhone;
    private EditText mFax;
    private EditText mStreet;
    private EditText mCity;
    private EditText mState;
    private EditText mZipCode;
    private Spinner mCountrySpinner;
    private NetworkSpinner mAddressTypeView;
    private RemovableItemViewListener mListener;
    private ImageView mRemoveIcon;

    public BranchRemovable(Context context, int index, final Branch branch, ArrayList<String> countries) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.removable_view_item_branch, this);

        mAddressTypeView = (NetworkSpinner) findViewById(R.id.address_type);

        mBranchName     = (EditText) findViewById(R.id.branch_name);
        mPhone          = (EditText) findViewById(R.id.phone);
        mFax            = (EditText) findViewById(R.id.fax);
        mStreet         = (EditText) findViewById(R.id.street);
        mCity           = (EditText) findViewById(R.id.city);
        mState          = (EditText) findViewById(R.id.state);
        mZipCode        = (EditText) findViewById(R.id.zipcode);
        mCountrySpinner = (Spinner) findViewById(R.id.country);

        mBranchName.setText(branch.getBranchName());

        // Only the address at index 0 is edited; any further addresses of the branch are not
        // touched by this view.
        if (branch.getAddresses() != null && branch.getAddresses().size() > 0) {
            final Address address = branch.getAddresses().get(0);

            // Values go in unformatted; a null value passed to setText shows an empty field.
            mPhone.setText(address.getPhone());
            mFax.setText(address.getFax());
            mStreet.setText(address.getStreet());
            mCity.setText(address.getSuburb());
            mState.setText(address.getStateOrProv());
            mZipCode.setText(address.getPostalCode());

            mAddressTypeView.bind(address.getAddressType(), FixedData.get().getAddressTypes());
            mAddressTypeView.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
                @Override
                public void onSelection(int id) {
                    address.setAddressType(id);
                }
            });

            // The formatting watcher is added after the initial text is set, so it only reformats
            // later edits.
            mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            // Field codes follow the same pairing as the address form: phone 0, fax 1, street 2,
            // city 6, state 4, zip 5.
            bindAndApply(mPhone, address, 0);

            mFax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            bindAndApply(mFax, address, 1);
            bindAndApply(mStreet, address, 2);
            bindAndApply(mCity, address, 6);
            bindAndApply(mState, address, 4);

            bindAndApply(mZipCode, address, 5);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.weldenix_spinner_item, R.id.text, countries);
            adapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
            mCountrySpinner.setAdapter(adapter);

            // Picks the first country that matches without regard to case; a missing or unmatched
            // country leaves the default position.
            if (!TextUtils.isEmpty(address.getCountry())) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).equalsIgnoreCase(address.getCountry())) {
                        mCountrySpinner.setSelection(i);
                        break;
                    }
                }
            }

            // Attached after the initial selection; each selection writes the country string back
            // into the first address.
            mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String country = (String) parent.getAdapter().getItem(position);
                    address.setCountry(country);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        mRemoveIcon = (ImageView) findViewById(R.id.icon);

        mRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so it may be set after construction.
                if (mListener != null) {
                    mListener.removeIconClicked(branch);
                }
            }
        });

        // Focus loss stores the final text again; the text watcher below already stores it after
        // every change.
        mBranchName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    branch.setBranchName(mBranchName.getText().toString());
                }
            }
        });

        // Only afterTextChanged is overridden. It copies the full current text into the branch on
        // each change, so the name is current even if focus never leaves the field.
        mBranchName.addTextChangedListener(new OnEditTextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                branch.setBranchName(mBranchName.getText().toString());
            }
        });
    }

    public void setRemovableItemViewListener(RemovableItemViewListener listener) {
        mListener = listener;
    }

    public interface RemovableItemViewListener {
        void removeIconClicked(Branch branch);
    }

    /**
     * Clears focus from the name field and the six address fields, firing any focus-loss handlers,
     * including the branch-name one.
     */
    public void clearChildrenFocus() {
        mBranchName.clearFocus();
        mPhone.clearFocus();
        mFax.clearFocus();
        mStreet.clearFocus();
        mCity.clearFocus();
        mState.clearFocus();
        mZipCode.clearFocus();
    }

    /**
     * Wraps the field, the first address and the field code in a new TextFieldToAddressField and
     * calls applyFocusAndTextChange; the wrapper object is not kept here.
     */
    private void bindAndApply(EditText editText, Address address, int type) {
        TextFieldToAddressField textFieldToAddressField = new TextFieldToAddressField(editText, address, type);
        textFieldToAddressField.applyFocusAndTextChange();
    }
}
