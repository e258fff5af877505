/*
 * On initialize, this Cordova plugin stores the Cordova interface, web view and window decor view
 * in static fields and sets up Config and RTCFactory with the application context. It then makes
 * the web view background transparent on the UI thread and lets each component class add its named
 * handlers to the action map. execute looks the action name up in that map, runs the matching
 * handler on the calling thread and returns whether one was found. Because the fields are static,
 * the most recently initialized instance's values are what every caller sees.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova entry point that dispatches actions to registered handlers.
 */
public class AndroidRTCPlugin extends CordovaPlugin {
    private static final String TAG = getTag("AndroidRTCPlugin");
    public static View decorView;
    private static CordovaWebView webView;
    private static CordovaInterface cordova;
    public interface ActionHandler {
        void handle(JSONArray args, CallbackContext callbackContext) throws JSONException;
    }

    /**
     * Filled by the register calls in initialize; registering the same name again replaces the
     * earlier handler.
     */
    private Map<String, ActionHandler> actions = new HashMap<String, ActionHandler>();
    public static CordovaWebView getWebView() {
        return webView;
    }
    /**
     * Blocks the calling thread for time milliseconds; an interrupt ends the wait early and is not
     * passed on.
     */
    static void sleep(final int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        final Activity activity = cordova.getActivity();
        // Written through this, but the fields are static, so getWebView returns whatever the
        // latest initialize stored.
        this.cordova = cordova;
        this.webView = webView;

        this.decorView = activity.getWindow().getDecorView();

        final Context ctx = activity.getApplicationContext();
        // Config.initialize must run before anything reads Config.getApplicationContext, such as
        // enumerateDevices in MediaDevices.
        Config.initialize(ctx);
        RTCFactory.initialize(ctx);

        // The background change is posted to the UI thread; the Runnable reads webView through the
        // static getter, which is already set above.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidRTCPlugin.getWebView().getView().setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Each register call adds that class's action names to the map, so execute matches nothing
        // until these lines have run.
        RTCFactory.register(this);
        RTCPeerConnection.register(this, cordova, webView);
        MediaDevices.register(this);
        RTCMediaStream.register(this);
        RTCMediaStreamTrack.register(this);
        MediaStreamRenderer.register(this);
        RTCAudioManager.register(this, activity);
    }

    void registerAction(String action, ActionHandler handler) {
        actions.put(action, handler);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "action=" + action);
        // For an unknown action, false is returned and the callback is left unanswered, which
        // Cordova reports to JavaScript as an invalid action.
        final boolean result = actions.containsKey(action);
        if (result) {
            // The handler runs on the thread that called execute, and a JSONException it throws
            // propagates out of execute.
            this.actions.get(action).handle(args, callbackContext);
        }
        return result;
    }
    /**
     * Returns clsName unchanged; the other classes use it to build their log TAG.
     */
    public static String getTag(final String clsName) {
        return clsName;
    }
}
