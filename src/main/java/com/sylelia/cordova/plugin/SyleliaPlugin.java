/*
 * Exposes a single Cordova action that reports the running app's package name and version name to
 * JavaScript. The action result is built by getAppInfo, which queries the Android package manager,
 * and is sent back through the callback context.
 */
package com.sylelia.cordova.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class SyleliaPlugin extends CordovaPlugin {
    private final static String TAG = "SyleliaPlugin";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        LOG.v(TAG, "SyleliaPlugin: initialization");
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        LOG.v(TAG, "Executing action: " + action);

        if ("Sylelia_getAppInfo".equals(action)) {
            JSONObject appInfo = getAppInfo();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, appInfo));
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Unknown command " + action));
        }

        return true;
    }

    private JSONObject getAppInfo() {
        JSONObject appInfo = new JSONObject();

        try {
            Context ctx = cordova.getContext();
            // Flags of 0 request only the basic package record, which already includes packageName
            // and versionName.
            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);

            appInfo.put("appId", packageInfo.packageName);
            String version = packageInfo.versionName;
            Log.d(TAG, "App version: " + version);
            appInfo.put("version", version);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return appInfo;
    }
}
