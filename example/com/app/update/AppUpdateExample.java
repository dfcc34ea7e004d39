package com.app.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The example: Cordova's own CordovaActivity hosts the plug-in as in a Cordova app, and this class does the page's part,
 * what its cordova.js does. Run it as the README says, with -Daction, -Dargs and, for the phone, -Dstorage and -DcanInstall.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateExample {

    private static final String PAGE = "file:///android_asset/www/index.html";

    CordovaActivity activity;
    private ExposedJsApi bridge;
    private int secret;

    @Test
    public void run() throws Exception {
        open(System.getProperty("storage"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("canInstall"));
        call(System.getProperty("action"), System.getProperty("args", "[]")).forEach(m -> System.out.println("result: " + m));
        started().forEach(intent -> System.out.println("started: " + intent));
        notifications().forEach(notification -> System.out.println("notification: " + notification));
    }

    /** Mounts the phone's storage (at storage when given), loads the page and takes the bridge's secret. */
    void open(String storage) {
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl(PAGE);
        WebView webView = activity.findViewById(100);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Calls the action as the page does; returns what the bridge answers at once, or null. */
    String exec(String action, String args) throws Exception {
        return bridge.exec(secret, "AppUpdatePlugin", action, "AppUpdatePlugin1", args);
    }

    /** exec, then finish: the messages the page receives for the call. */
    List<String> call(String action, String args) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        List<String> messages = split(exec(action, args));
        messages.addAll(finish(before));
        return messages;
    }

    /** Until no screen is left: waits (bounded) for the threads started since before, answers RESULT_OK to screens opened for a result; the messages sent. */
    List<String> finish(Set<Thread> before) throws Exception {
        List<String> messages = new ArrayList<>();
        for (boolean answered = true; answered; ) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread)) {
                    thread.join(20000);
                }
            }
            messages.addAll(split(bridge.retrieveJsMessages(secret, false)));
            answered = false;
            for (IntentForResult screen; (screen = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (screen.requestCode >= 0) {
                    shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
                    answered = true;
                }
            }
        }
        return messages;
    }

    /** The activities started so far, oldest first, each as "action data type". */
    List<String> started() {
        List<String> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(0, intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
        return intents;
    }

    /** The notifications shown, each as "title | text | progress". */
    List<String> notifications() {
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Bundle extras = notification.extras;
            shown.add(extras.get(Notification.EXTRA_TITLE) + " | " + extras.get(Notification.EXTRA_TEXT) + " | " + extras.get(Notification.EXTRA_PROGRESS));
        }
        return shown;
    }

    /** Splits what the bridge sends, "<length> <message>" after each other. */
    private static List<String> split(String encoded) {
        List<String> messages = new ArrayList<>();
        for (int at = 0; encoded != null && at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            at = space + 1 + Integer.parseInt(encoded.substring(at, space));
            messages.add(encoded.substring(space + 1, at));
        }
        return messages;
    }
}
