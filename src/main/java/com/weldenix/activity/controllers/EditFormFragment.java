package com.weldenix.activity.controllers;

/**
 * EditFormFragments need to know when the form is saved in order to remove focus from all views
 *
 */
public interface EditFormFragment {

    /**
     * Implementations clear focus from every view that can hold it.
     */
    public void removeFocusFromViews();

}
