package com.weldenix.activity.network.holders;

import com.weldenix.activity.util.CurrencyUtils;

/**
 * One billing milestone of a project. Price and Quantity are kept as text for their edit fields;
 * a removed milestone stays in the list with Delete set, so the server deletes it.
 */
public class BillingMilestone {
    private int BillingMilestoneID;
    private String Name;
    private String Price;
    private String Quantity;
    private boolean Delete;

    public BillingMilestone() {
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getQuantity() {
        return Quantity;
    }

    public void setQuantity(String quantity) {
        Quantity = quantity;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }

    /**
     * Price times quantity; an empty value counts as 0.
     */
    public float getTotal() {
        return CurrencyUtils.getNumericValue(Price) * CurrencyUtils.getNumericValue(Quantity);
    }
}
