package com.weldenix.activity.models;

import com.weldenix.activity.presentation.models.BillingMode;

/**
 * A recurrence interval type (see EEventInterval).
 */
public class IntervalType extends BillingMode {

    public IntervalType(int id, String name) {
        super(id, name);
    }
}
