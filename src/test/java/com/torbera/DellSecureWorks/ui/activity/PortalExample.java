/*
 * Drives NativePlugin outside a browser. start builds MainActivity under Robolectric, sets the
 * Android and telephony IDs, and gives the web view focus with the keyboard up; plugin fetches the
 * instance Cordova registered, and Reply captures its callback. NativePluginTest reuses these
 * helpers, while run replays a calls file with one action per line and prints each outcome.
 */
package com.torbera.DellSecureWorks.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the portal web layer's part: starts the app on a device with the given identity, takes
 * NativePlugin from Cordova's PluginManager and calls it once for each line of the calls file.
 * Run it with: mvn -q test -Dtest=PortalExample -Dcalls=FILE -DandroidId=ID [-Dimei=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class PortalExample {

    /** Keeps what the plugin calls back with, where cordova.exec would hand it to the page. */
    static class Reply extends CallbackContext {
        PluginResult result;

        Reply() {
            // No web view is passed, so results go only to the overriding sendPluginResult.
            super("PortalExample", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Keeps only the latest result, and stays null for actions that never call back.
            result = pluginResult;
        }
    }

    /** Starts MainActivity and taps into a page field, so the web view has focus and the keyboard shows. */
    static MainActivity start(String androidId, String imei) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The IDs are set after setup, which works because the plugin reads them when an action
        // runs, as the fallback test shows.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        // The view with id 100 is the same one that plugin() casts to SystemWebView.
        View webView = activity.findViewById(100);
        shadowOf(activity).setCurrentFocus(webView);
        activity.getSystemService(InputMethodManager.class).showSoftInput(webView, 0);
        return activity;
    }

    /** The NativePlugin that Cordova created from res/xml/config.xml. */
    static CordovaPlugin plugin(MainActivity activity) {
        SystemWebView webView = activity.findViewById(100);
        return webView.getCordovaWebView().getPluginManager().getPlugin("NativePlugin");
    }

    static boolean keyboardShown(MainActivity activity) {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void run() throws IOException {
        MainActivity activity = start(System.getProperty("androidId"), System.getProperty("imei"));
        CordovaPlugin plugin = plugin(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // Everything after the first run of whitespace is the JSON array of arguments, and an
            // action on its own gets an empty array.
            String[] call = line.trim().split("\\s+", 2);
            Reply reply = new Reply();
            try {
                if (!plugin.execute(call[0], new JSONArray(call.length > 1 ? call[1] : "[]"), reply)) {
                    // As Cordova's PluginManager answers an action that the plugin doesn't handle
                    reply.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                }
                // Actions with no callback print the keyboard and orientation state they act on;
                // otherwise the status ordinal is mapped back to its enum name.
                System.out.println(call[0] + " -> " + (reply.result == null
                        ? "no callback (keyboard shown: " + keyboardShown(activity)
                                + ", orientation: " + activity.getRequestedOrientation() + ")"
                        : PluginResult.Status.values()[reply.result.getStatus()] + " " + reply.result.getStrMessage()));
            } catch (JSONException e) {
                // Malformed JSON or too few arguments skips just this line, and later lines still
                // run.
                System.out.println(call[0] + " -> JSON_EXCEPTION");
            }
        }
    }
}
