/*
 * Wraps a single Company object as the request body, held in field company.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.Company;

public class SetCompanyRequestHolder {

    private Company company;

    public SetCompanyRequestHolder(Company company) {
        this.company = company;
    }
}
