/*
 * Holds one address with plain getters and setters for editing. getAddressString builds the
 * one-line display text from the location fields only, leaving out phone and fax.
 */
package com.weldenix.activity.models;

import android.text.TextUtils;

/**
 * Postal address of a contact or branch. AddressType is 0 home, 1 work, 2 billing. A removed
 * address stays in its list with Delete set, so the server deletes it.
 */
public class Address {
    private int AddressID;
    private int AddressType;
    private String Phone;
    private String Fax;
    private String Street;
    private String Suburb;
    private String StateOrProv;
    private String PostalCode;
    private String Country;
    private boolean Delete;

    public Address() {
    }

    public int getAddressType() {
        return AddressType;
    }

    public void setAddressType(int addressType) {
        AddressType = addressType;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getFax() {
        return Fax;
    }

    public void setFax(String fax) {
        Fax = fax;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String street) {
        Street = street;
    }

    public String getSuburb() {
        return Suburb;
    }

    public void setSuburb(String suburb) {
        Suburb = suburb;
    }

    public String getStateOrProv() {
        return StateOrProv;
    }

    public void setStateOrProv(String stateOrProv) {
        StateOrProv = stateOrProv;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }

    /**
     * The non-empty parts from street to country, joined by ", "; "" when all are empty.
     */
    public String getAddressString() {
        StringBuilder builder = new StringBuilder();
        // The array order fixes the output order: street first, country last.
        for (String part : new String[] { Street, Suburb, StateOrProv, PostalCode, Country }) {
            // The trim check drops parts that are only whitespace. For example, Street "1 Main St
            // ", Suburb "  " and Country "France" give "1 Main St, France".
            if (!TextUtils.isEmpty(part) && part.trim().length() > 0) {
                // The separator goes only before the second and later kept parts, so there is
                // never a leading or trailing comma.
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }
}
