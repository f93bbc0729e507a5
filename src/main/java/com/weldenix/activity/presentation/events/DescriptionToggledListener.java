/*
 * Callback interface with a single no-argument method, onToggle.
 */
package com.weldenix.activity.presentation.events;

public interface DescriptionToggledListener {
    void onToggle();
}
