/*
 * Runs as a RoboSpice service that executes Retrofit requests against one fixed admin host. The
 * base service calls the overridden hooks: createConverter supplies the Gson rules, and
 * createCacheManager layers a memory bitmap cache over a file cache and adds a Retrofit object
 * cache built with that converter. getThreadCount sizes the worker pool from the connection type,
 * and createRestAdapterBuilder attaches an OkHttp client with long timeouts, gzip wrapping and the
 * shared ApiHeaders interceptor. Compared with RestService, it uses a fixed URL, a one-minute
 * write timeout, no field-exclusion rules and far fewer registered deserialisers.
 */
package com.weldenix.activity.network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileBitmapObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.memory.LruCacheBitmapObjectPersister;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.squareup.okhttp.OkHttpClient;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.Template;
import com.weldenix.activity.network.utils.DateDeserializer;
import com.weldenix.activity.network.utils.WeldenixDeserializer;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class AdminRestService extends RetrofitGsonSpiceService {

    public static final int THREADS_DEFAULT = 4;
    public static final int THREADS_MORE = 8;
    /**
     * getServerUrl returns this unchanged, so unlike RestService this service's base URL cannot be
     * changed through preferences.
     */
    private static final String ENDPOINT = "https://admin.company.example";
    private static final String ENDPOINT_TEST = "https://demo.company.example";

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(WeldenixApiInterface.class);
    }

    @Override
    protected String getServerUrl() {
        return ENDPOINT;
    }

    @Override
    protected Converter createConverter() {
        // The pattern contains literal double quotes, so a date written with it carries quote
        // characters inside the JSON string. Reading Date goes through DateDeserializer. Each
        // WeldenixDeserializer applies only to the exact class it is registered with.
        Gson gson = new GsonBuilder()
            .setDateFormat("\"yyyy-MM-dd HH:mm:ss\"")
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Template.class, new WeldenixDeserializer<Template>())
            .registerTypeAdapter(Employee.class, new WeldenixDeserializer<Employee>())
            .registerTypeAdapter(Document.class, new WeldenixDeserializer<Document>())
            .create();
        return new GsonConverter(gson);
    }

    @Override
    public int getThreadCount() {
        // Four workers unless the active connection is Wi-Fi, WiMAX or Ethernet, which raises it
        // to eight. For example, mobile data gives 4, Ethernet gives 8, and no active network
        // (null) also gives 4.
        int numThreads = THREADS_DEFAULT;
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm.getActiveNetworkInfo();
        if (activeNet != null) {
            switch (activeNet.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    numThreads = THREADS_MORE;
                    break;
            }
        }
        return numThreads;
    }

    @Override
    public CacheManager createCacheManager(Application app) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        InFileBitmapObjectPersister filePersister = new InFileBitmapObjectPersister(app);
        // The in-memory LRU layer gets a size limit of 1024 * 1024 = 1,048,576 and wraps the file
        // persister passed to it.
        LruCacheBitmapObjectPersister cacheBitmapPersister = new LruCacheBitmapObjectPersister(filePersister, 1024 * 1024);
        cacheManager.addPersister(cacheBitmapPersister);
        // The object persister is built with the service's converter, so cached responses go
        // through the same Gson rules as live ones.
        cacheManager.addPersister(new RetrofitObjectPersisterFactory(app, getConverter(), getCacheFolder()));
        return cacheManager;
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        OkHttpClient client = new OkHttpClient();
        // Reads may wait 300 seconds (five minutes) and writes one minute, against three minutes
        // in RestService.
        client.setReadTimeout(300, TimeUnit.SECONDS);
        client.setWriteTimeout(1, TimeUnit.MINUTES);
        RestAdapter.Builder builder = super.createRestAdapterBuilder();
        builder.setClient(new GzippedClient(new OkClient(client)));
        // The application context lets ApiHeaders load the stored session key if it holds none
        // yet; ApiClient and RestService use the same instance.
        builder.setRequestInterceptor(ApiHeaders.getInstance(getApplicationContext()));
        return builder;
    }
}
