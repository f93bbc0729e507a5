/*
 * Adds fixed client-identification headers, a gzip/deflate Accept-Encoding header and, when a
 * session key is known, a session cookie to every request of each adapter that installs it. One
 * lazily created instance is shared, so a key set or cleared through any caller affects all those
 * adapters.
 */
package com.weldenix.activity.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import retrofit.RequestInterceptor;

public class ApiHeaders implements RequestInterceptor {

    private static final String USER_AGENT_VALUE = "WETC Android App/version";
    private static final String USER_AGENT_LABEL = "user-agent";
    private static final String WETC_CLIENT_LABEL = "X-WETC-Client";
    private static final String WETC_CLIENT_VALUE = "android app";
    private static ApiHeaders sInstance;

    private String sessionKey;

    public static ApiHeaders getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiHeaders();
        }
        // The key is loaded from pref_session only when a context is given and no key is held, so
        // setSessionKey values are kept; after clearSessionKey, the next call with a context
        // reloads it.
        if (context != null && TextUtils.isEmpty(sInstance.sessionKey)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sInstance.setSessionKey(prefs.getString("pref_session", ""));
        }
        return sInstance;
    }

    private ApiHeaders() {
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void clearSessionKey() {
        sessionKey = null;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader(ApiHeaders.USER_AGENT_LABEL, ApiHeaders.USER_AGENT_VALUE);
        request.addHeader(ApiHeaders.WETC_CLIENT_LABEL, ApiHeaders.WETC_CLIENT_VALUE);
        request.addHeader("Accept-Encoding", "gzip, deflate");
        if (!TextUtils.isEmpty(sessionKey)) {
            // For a key abc, the header sent is Cookie: VeetroSession=abc.
            String session = "VeetroSession=" + sessionKey;
            request.addHeader("Cookie", session);
        }
    }
}
