/*
 * Holds settings received from the server, plus a key-to-text translation map, in one instance
 * that every caller shares through get(). get() creates the instance on first use, and the
 * constructor sets each field to a default until the setters replace it. Creating the instance
 * also sets the JVM default locale to en_US, which changes the result of every later
 * Locale.getDefault() call in the process, including the lowercasing in the adapter's filter.
 */
package com.weldenix.activity;

import java.util.HashMap;
import java.util.Locale;

public class ServerData {
    /**
     * Null until the first get() call creates it; after that, each call returns this same
     * instance.
     */
    private static ServerData sServerData;

    private String mCurrencySymbol;
    private String mLeadPrefix;
    private String mAccountPrefix;
    private boolean mShowInactiveEmployees;
    private String mSupportEmail;
    private String mDefaultBilling;
    private HashMap<String, String> mTranslations;
    /**
     * Unlike the other fields, this has no default and stays null until setEmailSignature is
     * called.
     */
    private String emailSignature;

    private ServerData() {
        // Runs once, when get() first creates the instance.
        Locale.setDefault(new Locale("en", "US"));
        mCurrencySymbol = "$";
        mLeadPrefix = "L";
        mAccountPrefix = "";
        mShowInactiveEmployees = false;
        mSupportEmail = "";
        mDefaultBilling = "";
        mTranslations = new HashMap<>();
    }

    public static ServerData get() {
        if (sServerData == null) {
            sServerData = new ServerData();
        }
        return sServerData;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        mCurrencySymbol = currencySymbol;
    }

    public String getLeadPrefix() {
        return mLeadPrefix;
    }

    public void setLeadPrefix(String leadPrefix) {
        mLeadPrefix = leadPrefix;
    }

    public String getAccountPrefix() {
        return mAccountPrefix;
    }

    public void setAccountPrefix(String accountPrefix) {
        mAccountPrefix = accountPrefix;
    }

    public boolean isShowInactiveEmployees() {
        return mShowInactiveEmployees;
    }

    public void setShowInactiveEmployees(boolean showInactiveEmployees) {
        mShowInactiveEmployees = showInactiveEmployees;
    }

    public String getSupportEmail() {
        return mSupportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        mSupportEmail = supportEmail;
    }

    public String getDefaultBilling() {
        return mDefaultBilling;
    }

    public void setDefaultBilling(String defaultBilling) {
        mDefaultBilling = defaultBilling;
    }

    public void putTranslation(String key, String value) {
        // A second put with the same key replaces the earlier value.
        mTranslations.put(key, value);
    }

    public String getTranslation(String key) {
        // Returns null for a key that was never put.
        return mTranslations.get(key);
    }

    public void setEmailSignature(String emailSignature) {this.emailSignature = emailSignature;}
    public String getEmailSignature() { return emailSignature;}
}
