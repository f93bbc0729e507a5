package com.weldenix.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.octo.android.robospice.SpiceService;
import com.weldenix.activity.controllers.IntroScreenActivity;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.settings.SettingsActivity;
import com.weldenix.activity.controllers.timesheets.TimerService;
import com.weldenix.activity.network.AdminRestService;
import com.weldenix.activity.network.RestService;

import org.robolectric.Robolectric;

import stubserver.StubServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone's system would do (binding the app's RoboSpice services), plus
 * reading and touching what a screen shows, for the start command and the tests.
 */
public final class Host {

    private Host() {
    }

    private static StubServer server;

    /** Starts the replacement server (stubs/server) on this machine's port 443, once per test JVM. */
    public static StubServer server() {
        if (server == null) {
            try {
                StubServer started = new StubServer();
                started.start(443, new File(StubServer.DEFAULT_KEYSTORE), StubServer.DEFAULT_PASSWORD.toCharArray());
                server = started;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return server;
    }

    /** Restarts the replacement server, which forgets every session and record made since its start. */
    public static void restartServer() {
        server().stop();
        server = null;
        server();
    }

    /**
     * Opens a screen as the system does: its services are bound anew (a phone creates RestService
     * when the screen's SpiceManager binds it, so it reads the stored server URL then).
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        bindServices();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        try {
            // The system hands the new screen a copy of the intent, not the sender's object.
            return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), new Intent(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Binds the app's services as the system would: each is created when a SpiceManager first
     * binds it, so it reads the preferences (the server URL) of that moment.
     */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        bind(app, RestService.class);
        bind(app, AdminRestService.class);
        Intent timer = new Intent(app, TimerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(timer, timer.getComponent(), timerService().onBind(timer));
    }

    private static TimerService timerService;

    /** The app's TimerService, created as the system does on the first start or bind. */
    public static TimerService timerService() {
        if (timerService == null) {
            timerService = Robolectric.setupService(TimerService.class);
        }
        return timerService;
    }

    /** Delivers the intents the app sent to TimerService with startService, as the system does. */
    public static void deliverServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (TimerService.class.getName().equals(intent.getComponent().getClassName())) {
                timerService().onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Logs in through the launcher's login form as the seed's admin and passes the first-time setup. */
    public static MainActivity logIn() {
        server();
        IntroScreenActivity intro = launch(IntroScreenActivity.class, new Intent());
        tap(intro, "Skip");
        type(intro, "Domain", "acme");
        type(intro, "Email", "admin@acme.example");
        type(intro, "Password", "admin123");
        tap(intro, "Log in");
        waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        SettingsActivity setup = follow(intro);
        tap(setup, "Continue");
        MainActivity main = follow(setup);
        settle();
        return main;
    }

    /** Opens the main screen's drawer and taps its row with the title. */
    public static void drawer(Activity main, String title) {
        tap(drawerRow(main, title), title);
        settle();
    }

    /** Opens the main screen's drawer and taps the "+" of its row with the title. */
    public static void quickAdd(Activity main, String title) {
        drawerRow(main, title).findViewById(R.id.quick_add).performClick();
        settle();
    }

    private static View drawerRow(Activity main, String title) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle();
        ListView rows = (ListView) main.findViewById(R.id.left_drawer);
        for (int position = 0; position < rows.getCount(); position++) {
            rows.setSelection(position);
            texts(main);
            View row = find(rows, title);
            if (row != null) {
                while (row.getParent() != rows) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        throw new AssertionError("no \"" + title + "\" in the drawer");
    }

    private static void bind(Application app, final Class<? extends SpiceService> type) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
                new SpiceService.SpiceServiceBinder(null) {
                    private SpiceService service;

                    @Override
                    public SpiceService getSpiceService() {
                        if (service == null) {
                            service = Robolectric.setupService(type);
                        }
                        return service;
                    }
                });
    }

    /** Runs the main looper until the condition holds (requests run on real threads). */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lets pending requests and main-looper work run for a while. */
    private static NetworkInfo network;

    /** Takes the phone's network away (false), or gives back the one it had (true). */
    public static void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible views on the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Scrolling views (a ViewPager's smooth scroll) move on as they are drawn, as on a phone.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        List<String> out = new ArrayList<>();
        collect(decor, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString().trim();
            if (value.isEmpty() && view instanceof EditText && text.getHint() != null) {
                value = "[" + text.getHint() + "]";
            }
            if (view instanceof Checkable) {
                value = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + value;
            }
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The view on the activity's window that shows the text, or null. */
    public static View find(Activity activity, String text) {
        texts(activity);
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the screen's lists and scroll views, as a finger would, until the text shows. */
    public static View scrollTo(Activity activity, String text) {
        View view = find(activity, text);
        for (int step = 0; view == null && step < 60; step++) {
            if (!scroll(activity.getWindow().getDecorView(), step)) {
                break;
            }
            view = find(activity, text);
        }
        return view;
    }

    private static boolean scroll(View view, int step) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AbsListView && ((AbsListView) view).getCount() > step) {
            ((AbsListView) view).setSelection(step);
            return true;
        }
        if (view instanceof ScrollView || view instanceof NestedScrollView) {
            view.scrollTo(0, step * view.getHeight() / 2);
            return true;
        }
        if (view instanceof ViewGroup) {
            boolean scrolled = false;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrolled |= scroll(((ViewGroup) view).getChildAt(i), step);
            }
            return scrolled;
        }
        return false;
    }

    /** Taps what shows the text, as a finger would: its row in a list, or the clickable view around it. */
    public static void tap(Activity activity, String text) {
        View view = scrollTo(activity, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + texts(activity));
        }
        tap(view, text);
    }

    /** Taps the view, as a finger would: its row in a list, or the clickable view around it. */
    public static void tap(View view, String text) {
        while (view != null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            if (view.isClickable()) {
                view.performClick();
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        throw new AssertionError("\"" + text + "\" is not tappable");
    }

    /** A copy of the intent as the system carries it between screens, through a parcel; null stays null. */
    public static Intent parceled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(Host.class.getClassLoader());
        return copy;
    }

    /** Taps the row or button that shows the text in the dialog shown last. */
    public static void tapInDialog(String text) {
        settle();
        View view = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + dialogTexts());
        }
        tap(view, text);
        settle();
    }

    /** The view under this one that shows the text, shown or not. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the field whose hint is given. */
    public static void type(Activity activity, String hint, String value) {
        EditText field = fieldWithHint(activity.getWindow().getDecorView(), hint);
        if (field == null) {
            throw new AssertionError("no field \"" + hint + "\" on " + texts(activity));
        }
        field.setText(value);
    }

    private static EditText fieldWithHint(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.equals(((EditText) view).getHint().toString())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = fieldWithHint(group.getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints what the screen shows. */
    public static void print(String title, Activity activity) {
        System.out.println("=== " + title + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : texts(activity)) {
            System.out.println("  " + text);
        }
    }

    /** Signs in as another employee, as another phone would, and returns the session. */
    public static String session(String email, String password) throws IOException {
        String reply = post("", "AuthenticateWebSafe", "{\"email\":\"" + email + "\",\"pass\":\"" + password + "\"}");
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("d").get("SessionKey").getAsString();
    }

    /**
     * A call to the server with the given session, as another phone would make it (by another name, so that the
     * cookies the app keeps for its own host stay as they are), or as the app's user when the session is null.
     */
    public static String post(String session, String call, String body) throws IOException {
        String host = session == null ? "acme.company.example" : "localhost";
        if (session == null) {
            session = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pref_session", "");
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + "/json/" + call).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Cookie", "VeetroSession=" + session);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
