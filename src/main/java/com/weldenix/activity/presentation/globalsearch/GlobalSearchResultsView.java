/*
 * Wraps an Android PopupMenu anchored to a given view so it can list search results. show adds one
 * menu item for each result that is not a knowledge base article, using the result's title and,
 * when it has one, its icon. It then uses reflection to make the popup draw icons and displays it.
 * Clicking an item passes that item's result to the listener set through setListener. The listener
 * field is read at click time, so it may be set before or after show.
 */
package com.weldenix.activity.presentation.globalsearch;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.weldenix.activity.models.SearchIndexResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class GlobalSearchResultsView {

    public interface SearchItemClickListener {
        void onSearchItemClicked(SearchIndexResult searchResult);
    }

    private PopupMenu popup;
    private SearchItemClickListener listener;

    public GlobalSearchResultsView(Context context, View anchor){
        popup = new PopupMenu(context,anchor);
    }
    /**
     * Items are appended to the same menu and never removed, so a second call also shows the items
     * added by the first.
     */
    public void show(ArrayList<SearchIndexResult> searchResults){
        for (final SearchIndexResult searchResult:searchResults){
            if(!searchResult.isKnowledgeBaseArticle()) {
                addSearchResultToMenu(searchResult);
            }
        }
        forcePopupToShowIcons();
        popup.show();
    }

    public void setListener(SearchItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Finds PopupMenu's private mPopup field and calls setForceShowIcon(true) on that object by
     * reflection, because a PopupMenu leaves item icons hidden otherwise. Any reflection failure
     * is only printed, and the popup then shows without icons.
     */
    private void forcePopupToShowIcons(){
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addSearchResultToMenu(final SearchIndexResult searchResult) {
            MenuItem menuItem = popup.getMenu().add(searchResult.getTitle());
            setMenuItemIcon(menuItem, searchResult.getIconResId());
            setMenuItemClickListener(menuItem, searchResult);
    }

    private void setMenuItemIcon(MenuItem menuItem, int iconResId) {
        // -1 marks a result without an icon, and such an item stays text only.
        if (iconResId != - 1) {
           menuItem.setIcon(iconResId);
        }
    }

    private void setMenuItemClickListener(MenuItem menuItem, final SearchIndexResult searchResult) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (listener != null) {
                    listener.onSearchItemClicked(searchResult);
                }
                // Returning true marks the click as handled, even when no listener is set.
                return true;
            }
        });
    }
}
