/*
 * Binds a server response whose "d" member is a list of country strings.
 */
package com.weldenix.activity.network.holders;

import java.util.ArrayList;

public class CountriesWebsafeResponseHolder {

    private ArrayList<String> d;

    public ArrayList<String> getCountryList() {
        return d;
    }

    public void setD(ArrayList<String> d) {
        this.d = d;
    }
}
