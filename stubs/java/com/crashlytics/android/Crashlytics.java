// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android), written from this app's callers.
package com.crashlytics.android;

/**
 * No crash reports are sent: every call does nothing.
 */
public class Crashlytics {

    public static void setBool(String key, boolean value) {
    }

    public static void setString(String key, String value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }
}
