/*
 * Editable form row for one Address, with a remove icon. The constructor inflates the layout and
 * copies each non-empty address value into its field. It then hands each EditText to
 * TextFieldToAddressField, together with the same Address object and a field code. Address type
 * and country are written back into that address through spinner selection callbacks. The remove
 * icon reports the address to the RemovableItemViewListener set with setRemovableItemViewListener;
 * without a listener the tap does nothing.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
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
import com.weldenix.activity.presentation.presenters.TextFieldToAddressField;

import java.util.ArrayList;

public class AddressRemovable extends FrameLayout {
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

    public AddressRemovable(Context context, final int index, final Address address, final ArrayList<String> countries) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.removable_view_item_address, this);

        mAddressTypeView = (NetworkSpinner) findViewById(R.id.address_type);
        mPhone          = (EditText) findViewById(R.id.phone);
        mFax            = (EditText) findViewById(R.id.fax);
        mStreet         = (EditText) findViewById(R.id.street);

        mCity           = (EditText) findViewById(R.id.city);
        mState          = (EditText) findViewById(R.id.state);
        mZipCode        = (EditText) findViewById(R.id.zipcode);
        mCountrySpinner = (Spinner) findViewById(R.id.country);

        mRemoveIcon = (ImageView) findViewById(R.id.icon);
        mRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.removeIconClicked(address);
                }
            }
        });

        // Each selection writes the chosen id straight into the caller's Address object, which is
        // the model this row edits.
        mAddressTypeView.bind(address.getAddressType(), FixedData.get().getAddressTypes());
        mAddressTypeView.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                address.setAddressType(id);
            }
        });

        // An existing number is formatted once for display; the watcher added next only sees later
        // edits.
        if (!TextUtils.isEmpty(address.getPhone())) {
            mPhone.setText(PhoneNumberUtils.formatNumber(address.getPhone()));
        }

        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        bindAndApply(mPhone, address, 0);

        if (!TextUtils.isEmpty(address.getFax())) {
            mFax.setText(PhoneNumberUtils.formatNumber(address.getFax()));
        }

        mFax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        bindAndApply(mFax, address, 1);

        if (!TextUtils.isEmpty(address.getStreet())) {
            mStreet.setText(address.getStreet());
        }
        bindAndApply(mStreet, address, 2);

        if (!TextUtils.isEmpty(address.getSuburb())) {
            mCity.setText(address.getSuburb());
        }

        // The city field shows and binds the address suburb value.
        bindAndApply(mCity, address, 6);

        if (!TextUtils.isEmpty(address.getStateOrProv())) {
            mState.setText(address.getStateOrProv());
        }
        bindAndApply(mState, address, 4);

        if (!TextUtils.isEmpty(address.getPostalCode())) {
            mZipCode.setText(address.getPostalCode());
        }
        bindAndApply(mZipCode, address, 5);

        // R.id.text inside the item layout is the text view that shows each country string.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.weldenix_spinner_item, R.id.text, countries);
        adapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        mCountrySpinner.setAdapter(adapter);

        // Compares the stored country without regard to case and selects the first match. With an
        // empty country, or no match, the spinner keeps its default position.
        if (!TextUtils.isEmpty(address.getCountry())) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).equalsIgnoreCase(address.getCountry())) {
                    mCountrySpinner.setSelection(i);
                    break;
                }
            }
        }

        // Attached after the initial setSelection; it writes the selected country string back into
        // the address.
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

    public void setRemovableItemViewListener(RemovableItemViewListener listener) {
        mListener = listener;
    }

    public interface RemovableItemViewListener {
        void removeIconClicked(Address address);
    }

    /**
     * Drops focus from all six text fields, which fires any focus-change listeners on them with
     * hasFocus false.
     */
    public void clearChildrenFocus() {
        mPhone.clearFocus();
        mFax.clearFocus();
        mStreet.clearFocus();
        mCity.clearFocus();
        mState.clearFocus();
        mZipCode.clearFocus();
    }

    /**
     * Wraps the field, the shared address and the field code in a new TextFieldToAddressField and
     * calls applyFocusAndTextChange; the wrapper object is not kept by this view.
     */
    private void bindAndApply(EditText editText, Address address, int type) {
        TextFieldToAddressField textFieldToAddressField = new TextFieldToAddressField(editText, address, type);
        textFieldToAddressField.applyFocusAndTextChange();
    }
}
