package com.weldenix.activity.models;

import com.weldenix.activity.presentation.models.BillingMode;

/**
 * A lead status (see ELeadStatus) for the lead status spinner.
 */
public class LeadStatus extends BillingMode {

    public LeadStatus(int id, String name) {
        super(id, name);
    }
}
