package com.weldenix.activity.models;

/**
 * One row of the navigation drawer. Type 1 is a module row (the default), 2 the dashboard and
 * 3 a footer row such as settings or feedback.
 */
public class NavDrawerItem {
    public static final int TYPE_MODULE = 1;
    public static final int TYPE_DASHBOARD = 2;
    public static final int TYPE_FOOTER = 3;

    private String mTitle;
    private int mIcon;
    private int mType;

    public NavDrawerItem(String title, int icon) {
        this(title, icon, TYPE_MODULE);
    }

    public NavDrawerItem(String title, int icon, int type) {
        mTitle = title;
        mIcon = icon;
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    public int getType() {
        return mType;
    }
}
