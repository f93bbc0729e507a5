/*
 * Copies the text of one EditText into one field of a shared Address object, chosen by an integer
 * field constant. applyFocusAndTextChange adds a listener that writes the field on every text
 * change, and another that writes it again when the field loses focus. Nothing is written to the
 * Address until that method is called.
 */
package com.weldenix.activity.presentation.presenters;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.weldenix.activity.models.Address;

public class TextFieldToAddressField {
    /**
     * These are the values accepted as addressFieldType, and setAddressField picks an Address
     * setter from each one.
     */
    public static final int FIELD_PHONE = 0;
    public static final int FIELD_FAX = 1;
    public static final int FIELD_STREET = 2;
    public static final int FIELD_SUBURB = 3;
    public static final int FIELD_STATE_OR_PROV = 4;
    public static final int FIELD_POSTAL_CODE = 5;
    public static final int FIELD_CITY = 6;

    private EditText mTextField;
    private Address mAddress;
    private int mAddressFieldType;

    /**
     * The Address is held by reference, so the listeners change the same object the caller passed
     * in.
     */
    public TextFieldToAddressField(EditText textField, Address address, int addressFieldType) {
        mTextField = textField;
        mAddress = address;
        mAddressFieldType = addressFieldType;
    }

    public void applyFocusAndTextChange() {
        applyFocusChange();
        applyTextChange();
    }

    private void applyFocusChange() {
        // setOnFocusChangeListener replaces any focus listener already on the field.
        // addTextChangedListener, by contrast, adds to the existing text watchers, so calling
        // applyFocusAndTextChange twice writes twice on each edit.
        mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    setAddressField();
                }
            }
        });
    }

    private void applyTextChange() {
        mTextField.addTextChangedListener(new OnEditTextChangeListener() {
            @Override public void afterTextChanged(Editable s) {
                setAddressField();
            }
        });
    }

    /**
     * The full current text is written each time, including an empty string after the field is
     * cleared. A type value outside the constants writes nothing.
     */
    private void setAddressField() {
        String text = mTextField.getText().toString();
        if (mAddressFieldType == FIELD_PHONE) {
            mAddress.setPhone(text);
        } else if (mAddressFieldType == FIELD_FAX) {
            mAddress.setFax(text);
        } else if (mAddressFieldType == FIELD_STREET) {
            mAddress.setStreet(text);
        } else if (mAddressFieldType == FIELD_SUBURB) {
            mAddress.setSuburb(text);
        } else if (mAddressFieldType == FIELD_STATE_OR_PROV) {
            mAddress.setStateOrProv(text);
        } else if (mAddressFieldType == FIELD_POSTAL_CODE) {
            mAddress.setPostalCode(text);
        } else if (mAddressFieldType == FIELD_CITY) {
            mAddress.setSuburb(text);
        }
    }
}
