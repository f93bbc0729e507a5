package com.weldenix.activity.controllers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;
import com.weldenix.activity.network.RestService;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * A user's steps on the app's forms that Host has no word for: opening a screen that another
 * started and coming back with its result (the first one stopping and restarting as on a phone),
 * choosing contacts, typing into a field as a finger and keyboard do (the field takes focus),
 * picking dates and filter options.
 */
public final class FormSteps {

    private FormSteps() {
    }

    /** The intent that started each screen opened with open, for the result it gives back. */
    private static final Map<Activity, Intent> requests = new HashMap<>();

    /** Opens the screen the activity started, the activity going to the background as on a phone. */
    public static <T extends Activity> T open(Activity from) {
        Intent request = shadowOf(from).peekNextStartedActivity();
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(from);
        system.callActivityOnStop(from);
        T opened = Host.follow(from);
        requests.put(opened, request);
        return opened;
    }

    /** The screen opened last has finished: its result goes back to the one that opened it, which comes back. */
    public static void back(Activity to, Activity from) {
        Host.waitUntil(from::isFinishing);
        shadowOf(to).receiveResult(requests.remove(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnRestart(to);
        system.callActivityOnStart(to);
        system.callActivityOnResume(to);
        Host.settle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /** Taps the chooser, picks the contact by name in the screen it opens and saves the choice. */
    public static void choose(Activity form, int chooserId, String name) {
        choose(form, chooserId, null, name);
    }

    /** The same, first turning to the chooser's tab ("Person"...). */
    public static void choose(Activity form, int chooserId, String tab, String name) {
        click(form, chooserId);
        EntitySelectionActivity picker = open(form);
        if (tab != null) {
            Host.waitUntil(() -> Host.find(picker, tab) != null || Host.find(picker, tab.toUpperCase()) != null);
            Host.tap(picker, Host.find(picker, tab) != null ? tab : tab.toUpperCase());
        }
        Host.waitUntil(() -> Host.find(picker, name) != null);
        Host.tap(picker, name);
        shadowOf(picker).clickMenuItem(R.id.save);
        back(form, picker);
    }

    /** Taps the field with the hint, or the one after the label, and types into it. */
    public static void enter(Activity form, String hintOrLabel, String value) {
        EditText field = null;
        for (View v : all(form.getWindow().getDecorView())) {
            if (!(v instanceof EditText) || !v.isShown()) continue;
            CharSequence hint = ((EditText) v).getHint();
            ViewGroup parent = (ViewGroup) v.getParent();
            int at = parent.indexOfChild(v);
            View before = at > 0 ? parent.getChildAt(at - 1) : null;
            if (hint != null && hint.toString().equals(hintOrLabel)
                    || before instanceof TextView && hintOrLabel.equals(((TextView) before).getText().toString())) {
                field = (EditText) v;
            }
        }
        if (field == null) throw new AssertionError("no field " + hintOrLabel + " on " + Host.texts(form));
        field.requestFocus();
        field.setText(value);
    }

    /** Taps the date chooser and sets the date (month from 0) in the picker it shows. */
    public static void pickDate(Activity form, int id, int year, int month, int day) {
        click(form, id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Checks the row at the position in the multiple-choice dialog shown last and taps OK. */
    public static void checkInDialog(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Taps the button of the dialog shown last (DialogInterface.BUTTON_POSITIVE...). */
    public static void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.settle();
    }

    /** In the list's filter drawer, checks the option of each group ("STATUS", "WON"...), types the search word and applies. */
    public static void filter(Activity main, String search, String... groupAndOption) {
        shadowOf(main).clickMenuItem(R.id.filter);
        Host.settle();
        ViewGroup groups = (ViewGroup) main.findViewById(R.id.filter_content);
        for (int g = 0; g < groupAndOption.length; g += 2) {
            for (int i = 0; i + 1 < groups.getChildCount(); i++) {
                View caption = groups.getChildAt(i);
                if (!(caption instanceof TextView) || !groupAndOption[g].equals(((TextView) caption).getText().toString())) continue;
                RadioGroup options = (RadioGroup) groups.getChildAt(i + 1);
                for (int o = 0; o < options.getChildCount(); o++) {
                    View option = options.getChildAt(o);
                    if (option instanceof RadioButton && groupAndOption[g + 1].equals(((RadioButton) option).getText().toString())) option.performClick();
                }
            }
        }
        ((EditText) main.findViewById(R.id.search_projects)).setText(search);
        main.findViewById(R.id.filter_apply).performClick();
        Host.settle();
        // The drawer closes as it is drawn.
        Host.texts(main);
    }

    /** Whether a shown view on the screen, scrolled into sight or not, has the text. */
    public static boolean shows(Activity activity, String text) {
        for (View v : all(activity.getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString().trim())) return true;
        }
        return false;
    }

    private static List<View> all(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The items of the screen's list (R.id.list) of the given type, in order. */
    public static <T> List<T> items(Activity activity, Class<T> type) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<T> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item)) out.add(type.cast(item));
        }
        return out;
    }

    /** Runs one of the app's requests against the server, as its screens do, and returns the reply. */
    public static <T> T run(Activity host, SpiceRequest<T> spiceRequest) {
        SpiceManager spice = new SpiceManager(RestService.class);
        spice.start(host);
        AtomicReference<Object> reply = new AtomicReference<>();
        spice.execute(spiceRequest, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                reply.set(e);
            }

            @Override
            public void onRequestSuccess(T result) {
                reply.set(result);
            }
        });
        Host.waitUntil(() -> reply.get() != null);
        spice.shouldStop();
        if (reply.get() instanceof SpiceException) throw new AssertionError(reply.get());
        @SuppressWarnings("unchecked") T result = (T) reply.get();
        return result;
    }
}
