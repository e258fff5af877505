/*
 * Cordova plugin whose execute logs each action name at verbose level and returns true without
 * ever answering the callback context.
 */
package com.adobe.phonegap.fetch;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class FetchPlugin extends CordovaPlugin {

    public static final String LOG_TAG = "FetchPlugin";

    public FetchPlugin() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.v(LOG_TAG, "execute: action=" + action);
        return true;
    }

}
