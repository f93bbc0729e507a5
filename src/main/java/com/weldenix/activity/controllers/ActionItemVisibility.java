/*
 * Records which menu item ids are active, then shows or hides every active item in the given Menu
 * at once; items stored as inactive are left as they are.
 */
package com.weldenix.activity.controllers;

import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;

public class ActionItemVisibility {
    private FragmentActivity activity;
    private Menu menu;

    private SparseBooleanArray menuItemState;

    public ActionItemVisibility(FragmentActivity activity, Menu menu) {
        this.activity = activity;
        this.menu = menu;

        menuItemState = new SparseBooleanArray();
    }

    public void putMenuItemState(int menuItemId, boolean isActive){
        // Putting the same id again replaces its earlier flag.
        menuItemState.put(menuItemId, isActive);
    }

    public void setVisibility(boolean isVisible){
        for (int i = 0; i < menuItemState.size(); i++) {
            int menuItemId = menuItemState.keyAt(i);
            boolean isActive = menuItemState.get(menuItemId);

            if (isActive)
                menu.findItem(menuItemId).setVisible(isVisible);
        }
    }
}
