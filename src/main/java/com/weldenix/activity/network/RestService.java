/*
 * Runs as the main RoboSpice service for Retrofit requests, with its base URL taken from
 * preferences so the target server can change. The base service calls the overridden hooks.
 * createConverter builds a Gson with exclusion rules and a WeldenixDeserializer for each wrapped
 * response type, and createCacheManager layers a memory bitmap cache over a file cache and adds a
 * Retrofit object cache built with that converter. getThreadCount sizes the worker pool from the
 * connection type, and createRestAdapterBuilder adds an OkHttp client with long timeouts, gzip
 * wrapping and the shared ApiHeaders interceptor that supplies the session cookie.
 */
package com.weldenix.activity.network;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileBitmapObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.memory.LruCacheBitmapObjectPersister;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.squareup.okhttp.OkHttpClient;
import com.weldenix.activity.data.network.AnnotationExclusionStrategy;
import com.weldenix.activity.data.network.sso.GoogleSignInResponseDTO;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntitySimple;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.KeyValuePair;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.models.SearchIndexResultSet;
import com.weldenix.activity.models.Session;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.models.UnreadItemsSummary;
import com.weldenix.activity.models.ViewHistory;
import com.weldenix.activity.models.Workgroup;
import com.weldenix.activity.network.holders.CalendarsResponse;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.GetInitialEventResponse;
import com.weldenix.activity.network.holders.MailingList;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.holders.SupportCaseType;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.network.utils.DateDeserializer;
import com.weldenix.activity.network.utils.EventSerializer;
import com.weldenix.activity.network.utils.WeldenixDeserializer;

import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

import roboguice.util.temp.Ln;

public class RestService extends RetrofitGsonSpiceService {
    private static final String TAG = RestService.class.getSimpleName();

    /**
     * Worker counts chosen by getThreadCount: the first for mobile data or no network, the second
     * for Wi-Fi, WiMAX and Ethernet.
     */
    public static final int THREADS_DEFAULT = 4;
    public static final int THREADS_MORE = 8;

    public RestService() {
        // Sets RoboGuice's Ln logger to error level, so Ln messages below that level are dropped.
        Ln.getConfig().setLoggingLevel(Log.ERROR);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // WeldenixApiInterface has to be registered before requests for it run; registration
        // happens after super.onCreate has set up the base service.
        addRetrofitInterface(WeldenixApiInterface.class);
    }

    @Override
    protected String getServerUrl() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read from the pref_url preference, with a fixed admin address as fallback when nothing
        // is stored; a stored value is used as is, without the normalisation BaseUrl performs.
        return prefs.getString("pref_url", "https://admin.company.example/");
    }

    /**
     * Gson consults later registrations first. Event is registered twice: whatever EventSerializer
     * implements takes over that role for Event, and any role it lacks falls back to the earlier
     * WeldenixDeserializer. A registration by a raw class such as PagedResponse also matches its
     * parameterised forms, and String[] has its own entry covering every String array reply.
     */
    @Override
    protected Converter createConverter() {
        // excludeFieldsWithModifiers replaces Gson's default of transient and static, so both are
        // listed again alongside final. Fields with any of the three are neither read nor written,
        // and AnnotationExclusionStrategy can drop more. The date pattern includes literal quote
        // characters, while reading Date goes through DateDeserializer. Each WeldenixDeserializer
        // is bound only to the exact class it is registered with, not to subclasses. A new wrapped
        // response type therefore needs its own line here, or it is parsed by plain reflection.
        Gson gson = new GsonBuilder()
            .setExclusionStrategies(new AnnotationExclusionStrategy())
            .excludeFieldsWithModifiers(Modifier.FINAL,Modifier.TRANSIENT,Modifier.STATIC)
            .setDateFormat("\"yyyy-MM-dd HH:mm:ss\"")
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Session.class, new WeldenixDeserializer<Session>())
            .registerTypeAdapter(CalendarView.Results.class, new WeldenixDeserializer<CalendarView.Results>())
            .registerTypeAdapter(EntryCustomStage.List.class, new WeldenixDeserializer<EntryCustomStage.List>())
            .registerTypeAdapter(CustomField.Results.class, new WeldenixDeserializer<CustomField.Results>())
            .registerTypeAdapter(ProjectStageGroup.List.class, new WeldenixDeserializer<ProjectStageGroup.List>())
            .registerTypeAdapter(LeadStageGroup.List.class, new WeldenixDeserializer<LeadStageGroup.List>())
            .registerTypeAdapter(ProjectResponse.class, new WeldenixDeserializer<ProjectResponse>())
            .registerTypeAdapter(Discussion2.class, new WeldenixDeserializer<Discussion2>())
            .registerTypeAdapter(Entity.class, new WeldenixDeserializer<Entity>())
            .registerTypeAdapter(EntrySearchResponse.class, new WeldenixDeserializer<EntrySearchResponse>())
            .registerTypeAdapter(Discussion2.Results.class, new WeldenixDeserializer<Discussion2.Results>())
            .registerTypeAdapter(Tag.List.class, new WeldenixDeserializer<Tag.List>())
            .registerTypeAdapter(PagedResponse.class, new WeldenixDeserializer<PagedResponse>())
            .registerTypeAdapter(PagedCalendarViewResponse.class, new WeldenixDeserializer<PagedCalendarViewResponse>())
            .registerTypeAdapter(PagedEntityResponse.class, new WeldenixDeserializer<PagedEntityResponse>())
            .registerTypeAdapter(PagedLeadResponse.class, new WeldenixDeserializer<PagedLeadResponse>())
            .registerTypeAdapter(PagedEntrySearchResponse.class, new WeldenixDeserializer<PagedEntrySearchResponse>())
            .registerTypeAdapter(DiscussionResponse.class, new WeldenixDeserializer<DiscussionResponse>())
            .registerTypeAdapter(NotationThreadResponse.class, new WeldenixDeserializer<NotationThreadResponse>())
            .registerTypeAdapter(Document.class, new WeldenixDeserializer<Document>())
            .registerTypeAdapter(LeadResponse.class, new WeldenixDeserializer<LeadResponse>())
            .registerTypeAdapter(ViewHistory.List.class, new WeldenixDeserializer<ViewHistory.List>())
            .registerTypeAdapter(TimesheetActivity.List.class, new WeldenixDeserializer<TimesheetActivity.List>())
            .registerTypeAdapter(SupportCaseType.List.class, new WeldenixDeserializer<SupportCaseType.List>())
            .registerTypeAdapter(EntitySimple.Results.class, new WeldenixDeserializer<EntitySimple.Results>())
            .registerTypeAdapter(String[].class, new WeldenixDeserializer<String[]>())
            .registerTypeAdapter(Event.class, new WeldenixDeserializer<Event>())
            .registerTypeAdapter(GoogleSignInResponseDTO.class, new WeldenixDeserializer<GoogleSignInResponseDTO>())
            .registerTypeAdapter(SupportCase.class, new WeldenixDeserializer<SupportCase>())
            .registerTypeAdapter(Disbursement.class, new WeldenixDeserializer<Disbursement>())
            .registerTypeAdapter(Company.class, new WeldenixDeserializer<Company>())
            .registerTypeAdapter(Person.class, new WeldenixDeserializer<Person>())
            .registerTypeAdapter(Workgroup.class, new WeldenixDeserializer<Workgroup>())
            .registerTypeAdapter(Employee.class, new WeldenixDeserializer<Employee>())
            .registerTypeAdapter(CalendarsResponse.class, new WeldenixDeserializer<CalendarsResponse>())
            .registerTypeAdapter(VeetroCalendar.List.class, new WeldenixDeserializer<VeetroCalendar.List>())
            .registerTypeAdapter(MailingList.List.class, new WeldenixDeserializer<MailingList.List>())
            .registerTypeAdapter(KeyValuePair.List.class, new WeldenixDeserializer<KeyValuePair.List>())
            .registerTypeAdapter(UnreadItemsSummary.Results.class, new WeldenixDeserializer<UnreadItemsSummary.Results>())
            .registerTypeAdapter(Article.Results.class, new WeldenixDeserializer<Article.Results>())
            .registerTypeAdapter(SearchIndexResultSet.class, new WeldenixDeserializer<SearchIndexResultSet>())
            .registerTypeAdapter(Event.class, new EventSerializer())
            .registerTypeAdapter(Article.class, new WeldenixDeserializer<Article>())
            .registerTypeAdapter(GetInitialEventResponse.class, new WeldenixDeserializer<GetInitialEventResponse>())
            .create();
        // Retrofit uses this converter for request bodies as well as replies, so fields dropped by
        // the exclusion rules are also left out of what is sent.
        return new GsonConverter(gson);
    }

    @Override
    public int getThreadCount() {
        // For example, a Wi-Fi connection yields 8, mobile data 4, and no active network, where
        // getActiveNetworkInfo returns null, also 4.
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

    /**
     * The bitmap persister is added first, then the Retrofit object persister; the cache manager
     * uses whichever persister can handle the class being cached.
     */
    @Override
    public CacheManager createCacheManager(Application app) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        InFileBitmapObjectPersister filePersister = new InFileBitmapObjectPersister(app);
        // The memory LRU layer gets a size limit of 1024 * 1024 = 1,048,576 and wraps the file
        // persister passed to it.
        LruCacheBitmapObjectPersister cacheBitmapPersister = new LruCacheBitmapObjectPersister(filePersister, 1024 * 1024);
        cacheManager.addPersister(cacheBitmapPersister);
        // Built with getConverter(), so cached responses are written and read with the Gson rules
        // from createConverter and stored under getCacheFolder().
        cacheManager.addPersister(new RetrofitObjectPersisterFactory(app, getConverter(), getCacheFolder()));
        return cacheManager;
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        OkHttpClient client = new OkHttpClient();
        // A read may wait up to 300 seconds (five minutes) and a write three minutes, so slow
        // replies and large uploads are not cut off by the client's shorter defaults.
        client.setReadTimeout(300, TimeUnit.SECONDS);
        client.setWriteTimeout(3, TimeUnit.MINUTES);
        // The base builder comes from the superclass; only the HTTP client and the request
        // interceptor are replaced here.
        RestAdapter.Builder builder = super.createRestAdapterBuilder();
        // GzippedClient wraps the OkClient, so every request passes through it on its way to
        // OkHttp.
        builder.setClient(new GzippedClient(new OkClient(client)));
        // The context lets the shared ApiHeaders load the stored session key if it holds none;
        // ApiClient and AdminRestService install the same instance, so a session change reaches
        // all three.
        builder.setRequestInterceptor(ApiHeaders.getInstance(getApplicationContext()));
        return builder;
    }
}
