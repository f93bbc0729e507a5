/*
 * Keeps one process-wide WeldenixApiInterface, built outside RoboSpice and cached in static fields
 * together with the URL it was built for. A call with a different URL, or a call when no URL is
 * stored, drops the cached instance. The no-argument form then builds a new adapter lazily against
 * the stored URL.
 */
package com.weldenix.activity.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.models.Session;
import com.weldenix.activity.network.utils.WeldenixDeserializer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ApiClient {

    private static WeldenixApiInterface sWeldenixService;
    private static String apiUrl;

    public static WeldenixApiInterface getWeldenixApiClient(String url) {
        // An equal, non-empty URL keeps the existing instance; switching from URL a to URL b
        // clears sWeldenixService and forces a new adapter.
        if (TextUtils.isEmpty(apiUrl) || !apiUrl.equals(url)) {
            apiUrl = url;
            sWeldenixService = null;
        }
        return getWeldenixApiClient();
    }

    public static WeldenixApiInterface getWeldenixApiClient() {
        if (sWeldenixService == null) {
            // Each rebuild installs a new process-wide default CookieHandler that accepts every
            // cookie, replacing any earlier default.
            CookieManager cookieManager = new java.net.CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault( cookieManager );

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Session.class, new WeldenixDeserializer<Session>())
                    .registerTypeAdapter(PagedResponse.class, new WeldenixDeserializer<PagedResponse>())
                    .registerTypeAdapter(Session.class, new WeldenixDeserializer<Session>())
                    .registerTypeAdapter(LeadResponse.class, new WeldenixDeserializer<LeadResponse>())
                    .registerTypeAdapter(ProjectStageGroup.List.class, new WeldenixDeserializer<ProjectStageGroup.List>())
                    .create();

            // setEndpoint receives apiUrl, so the no-argument form relies on the one-argument form
            // having stored a URL first.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(apiUrl)
                    .setClient(new GzippedClient(new OkClient()))
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(ApiHeaders.getInstance(null))
                    .build();
            sWeldenixService = restAdapter.create(WeldenixApiInterface.class);
        }
        return sWeldenixService;
    }
}
