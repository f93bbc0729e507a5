/*
 * Keeps one lazily created CookieManager that accepts every cookie and is installed as the
 * process-wide default CookieHandler, so java.net HTTP requests store and send cookies through it;
 * getCookieValue looks up a stored cookie by name.
 */
package com.weldenix.activity.util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.List;

public class CookieHelper {

    private static CookieHelper instance = null;

    private CookieManager cookieManager = new CookieManager();

    public static CookieHelper getInstance() {
        if (instance == null) {
            instance = new CookieHelper();
        }
        return instance;
    }

    private CookieHelper() {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public String getCookieValue(String cookieName) {
        List<HttpCookie> cookies = getCookieManager().getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            // Names match ignoring case; the first match wins, and null means no cookie has that
            // name.
            if (cookie.getName().equalsIgnoreCase(cookieName)) {
                return cookie.getValue();
            }
        }

        return null;
    }
}
