/*
 * Checks the headers that ApiHeaders adds to each Retrofit request. The session stored in default
 * shared preferences under "pref_session" goes out as a Cookie header, alongside a gzip
 * Accept-Encoding header. The instance is reached through getInstance. After clearSessionKey, the
 * next getInstance with a context picks up the newly stored key.
 */
package com.weldenix.activity.network;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ApiHeadersTest {

    /**
     * Runs intercept against a RequestFacade that records headers into a map and ignores path and
     * query parameters.
     */
    private static Map<String, String> headers(ApiHeaders apiHeaders) {
        final Map<String, String> headers = new HashMap<>();
        apiHeaders.intercept(new RequestInterceptor.RequestFacade() {
            public void addHeader(String name, String value) { headers.put(name, value); }
            public void addPathParam(String name, String value) { }
            public void addEncodedPathParam(String name, String value) { }
            public void addQueryParam(String name, String value) { }
            public void addEncodedQueryParam(String name, String value) { }
        });
        return headers;
    }

    @Test
    public void theStoredSessionIsSentAsACookieAndReloadedAfterALogOut() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_session", "k1").commit();
        Map<String, String> sent = headers(ApiHeaders.getInstance(context));
        assertEquals("VeetroSession=k1", sent.get("Cookie"));
        assertEquals("gzip, deflate", sent.get("Accept-Encoding"));

        // getInstance(null) reaches the instance made with a context above. Once the key is
        // cleared, no Cookie header is sent at all.
        ApiHeaders.getInstance(null).clearSessionKey();
        assertFalse(headers(ApiHeaders.getInstance(null)).containsKey("Cookie"));
        // A new key written to the preferences shows up in the cookie once getInstance is called
        // with a context again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_session", "k2").commit();
        assertEquals("VeetroSession=k2", headers(ApiHeaders.getInstance(context)).get("Cookie"));
    }
}
