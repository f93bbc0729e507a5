package com.weldenix.activity.presentation.models;

import com.weldenix.activity.widgets.Identifiable;

/**
 * Pairs an integer id, returned by getId for Identifiable, with a label that toString returns for
 * display. Nothing changes either value after construction.
 */
public class TrackSupplierPaymentMode implements Identifiable {
    
    private int value;
    private String label;

    public TrackSupplierPaymentMode(int value, String label){
        this.value = value;
        this.label = label;
    }

    @Override
    public int getId() {
        return value;
    }

    @Override
    public String toString(){
        return label;
    }
}
