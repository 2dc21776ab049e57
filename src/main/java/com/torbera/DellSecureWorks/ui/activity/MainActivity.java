/*
 * Launches the app's single Cordova web view, which builds its plugins from config.xml and opens
 * the configured start page.
 */
package com.torbera.DellSecureWorks.ui.activity;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, which registers NativePlugin, and loads the
 * page that its content element names.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, since it parses config.xml, which sets launchUrl.
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
