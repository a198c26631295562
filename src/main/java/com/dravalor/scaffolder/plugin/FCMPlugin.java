/*
 * Keeps the web view from the plugin's initialize in a static field so that the static
 * sendTokenRefresh can call the page's onTokenRefresh. Before any initialize, the token is only
 * logged.
 */
package com.dravalor.scaffolder.plugin;

import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class FCMPlugin extends CordovaPlugin {
    private static final String TAG = "FCMPlugin";
    private static CordovaWebView gWebView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gWebView = webView;
    }

    /** Hands a refreshed push token to the page's onTokenRefresh; safe from any thread. */
    public static void sendTokenRefresh(String token) {
        Log.d(TAG, "sendTokenRefresh: " + token);
        if (gWebView != null) {
            // JSONObject.quote wraps and escapes the token, so a token abc becomes
            // onTokenRefresh("abc").
            gWebView.sendJavascript("onTokenRefresh(" + JSONObject.quote(token) + ")");
        }
    }
}
