package com.weldenix.activity.controllers;

import com.octo.android.robospice.SpiceManager;

/**
 * Interface for activities that are able to work with RoboSpice
 *
 */
public interface SpicedActivity {

    /**
     *
     * @return RoboSpice's SpiceManager
     */
    public SpiceManager getSpiceManager();

}
