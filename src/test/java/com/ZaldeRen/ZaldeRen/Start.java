/*
 * A Robolectric test run from main as an interactive console: it sets up MainActivity, then reads
 * commands from standard input until end of input or "quit", and destroys the activity at the end.
 * After each command, report drains started intents, prints any toast and prints clipboard,
 * vibration, bar colour and last script only when they changed from the last printed value. The
 * static helpers page, link, call and describe are also AppTest's way to reach the WebView, its
 * client, its bridge object and started intents.
 */
package com.ZaldeRen.ZaldeRen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric, and runs lines from standard input: a bridge call
 * "method args…" (JSON values) on the page's QR object, "pick FILE", "link URL", "back true|false"
 * or "quit". After each line it prints what came out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The exit status is 0 only when the run test passed.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * The last printed value under each label, so report prints only changes.
     */
    private final Map<String, String> seen = new HashMap<>();

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        WebView web = page(activity);
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            // Splits off the first word: the line sms "+1555" "hi" gives the word sms and the rest
            // "+1555" "hi".
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                run(activity, web, words[0], rest);
            } catch (Exception e) {
                // Method.invoke wraps what the bridge method throws, so the cause is printed when
                // there is one.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Reporting also runs after a failed command, since it may have had effects first.
            report(activity, web);
        }
        app.destroy();
        System.out.println("stopped");
    }

    static WebView page(Activity activity) {
        // Expects the WebView to be the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static boolean link(WebView web, String url) {
        // Every method called on this proxy returns the parsed Uri, so only getUrl gives a usable
        // value.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                Start.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    static void call(WebView web, String name, String args) throws Exception {
        Object qr = shadowOf(web).getJavascriptInterface("QR");
        List<Object> values = new ArrayList<>();
        JSONTokener json = new JSONTokener(args);
        // The arguments are read as a run of JSON values: "1.5" "2.5" "Gate" gives three Strings,
        // 0 an Integer, true a Boolean, and an empty string none.
        while (json.more()) {
            values.add(json.nextValue());
        }
        // The first public method with that name and argument count is taken, and the parsed
        // argument types must fit its parameters, or invoke throws.
        for (Method m : qr.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == values.size()) {
                // This lets the call succeed even when the interface object's class is not public.
                m.setAccessible(true);
                m.invoke(qr, values.toArray());
                return;
            }
        }
        throw new NoSuchMethodException(name + " with " + values.size() + " arguments");
    }

    private void run(MainActivity activity, WebView web, String word, String rest) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        switch (word) {
            case "pick":
                // A picker must already have been started, for instance by a scanPhoto call; with
                // none waiting, this is null and the line ends in an error.
                ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
                shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(rest))));
                break;
            case "link":
                System.out.println(link(web, rest) ? "handed to another app" : "stays in the WebView");
                break;
            case "back":
                activity.getOnBackPressedDispatcher().onBackPressed();
                // The rest of the line is handed over as the result of the script that back ran.
                shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(rest);
                System.out.println(activity.isFinishing() ? "finished" : "the page went back");
                break;
            default:
                call(web, word, rest);
        }
    }

    private void report(Activity activity, WebView web) {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent started since the last report.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(i));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting keeps the same toast from being printed again after the next command.
            ShadowToast.reset();
        }
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        show("clipboard", clip.hasPrimaryClip() ? String.valueOf(clip.getPrimaryClip().getItemAt(0).getText()) : null);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        show("vibrated ms", shadowOf(vibrator).isVibrating() ? "" + shadowOf(vibrator).getMilliseconds() : null);
        // Masking drops the alpha byte: 0xfff3f6f8 prints as #f3f6f8.
        show("bars", String.format("#%06x", activity.getWindow().getStatusBarColor() & 0xffffff));
        show("script", shadowOf(web).getLastEvaluatedJavascript());
    }

    private void show(String what, String value) {
        // Map.put returns the previous value, so a repeated value prints nothing, and a null value
        // is neither printed nor stored.
        if (value != null && !value.equals(seen.put(what, value))) {
            System.out.println(what + ": " + value);
        }
    }

    static String describe(Intent intent) {
        // The first line is action, data and type, with null for a missing one, such as SEND null
        // text/plain.
        StringBuilder s = new StringBuilder(intent.getAction() + " " + intent.getData() + " " + intent.getType());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
            Object v = extras.get(key);
            s.append("\n  ").append(key).append(" = ").append(v instanceof Intent ? describe((Intent) v)
                    : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        }
        return s.toString();
    }
}
