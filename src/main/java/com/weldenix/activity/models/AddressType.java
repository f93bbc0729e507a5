package com.weldenix.activity.models;

import com.weldenix.activity.presentation.models.BillingMode;

/**
 * An address kind (0 home, 1 work, 2 billing) for the address type spinner.
 */
public class AddressType extends BillingMode {

    public AddressType(int id, String name) {
        super(id, name);
    }
}
