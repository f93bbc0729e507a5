package com.weldenix.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.weldenix.activity.network.AdminRestService;
import com.weldenix.activity.network.RestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Binds the app's services as the system would when a SpiceManager asks for them. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        bind(app, RestService.class);
        bind(app, AdminRestService.class);
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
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

    /** Prints what the screen shows. */
    public static void print(String title, Activity activity) {
        System.out.println("=== " + title + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
