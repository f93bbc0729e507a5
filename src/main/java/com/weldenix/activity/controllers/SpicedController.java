/*
 * Exposes the RoboSpice SpiceManager an implementer uses to run requests.
 */
package com.weldenix.activity.controllers;

import com.octo.android.robospice.SpiceManager;

public interface SpicedController {

    public SpiceManager getSpiceManager();

}
