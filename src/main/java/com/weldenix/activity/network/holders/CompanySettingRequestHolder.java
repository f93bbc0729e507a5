/*
 * Carries a company setting name as a one-field request body.
 */
package com.weldenix.activity.network.holders;

public class CompanySettingRequestHolder {

    private String name;

    public CompanySettingRequestHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
