package com.sylelia.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.adobe.phonegap.fetch.FetchPlugin;
import com.sylelia.cordova.plugin.webrtc.AndroidRTCPlugin;
import com.sylelia.cordova.plugin.webrtc.RTCFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part, as Cordova does it: an activity with a WebView as its content, the three plugins
 * created and initialized over it, and each call from the page passed to a plugin's execute with
 * its own callback id. Results reach that id through the web view; kept ones keep arriving.
 */
public class PluginHost {
    public interface Listener {
        void onResult(String callbackId, PluginResult result);
    }

    public final Activity activity;
    public final WebView webView;
    public volatile Listener listener;
    private final Map<String, CordovaPlugin> plugins = new ConcurrentHashMap<String, CordovaPlugin>();
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<String, List<PluginResult>>();
    private final CordovaWebView cordovaWebView;
    private int nextCallbackId;

    public PluginHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        CordovaInterface cordova = new CordovaInterface() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public Context getContext() {
                return activity;
            }
        };
        cordovaWebView = new CordovaWebView() {
            @Override
            public View getView() {
                return webView;
            }

            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.get(callbackId).add(result);
                Listener current = listener;
                if (current != null) {
                    current.onResult(callbackId, result);
                }
            }
        };
        plugins.put("SyleliaPlugin", new SyleliaPlugin());
        plugins.put("FetchPlugin", new FetchPlugin());
        plugins.put("AndroidRTCPlugin", new AndroidRTCPlugin());
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.initialize(cordova, cordovaWebView);
        }
        settle();
    }

    /**
     * Calls the service's action with the JSON arguments, lets the work it queued run, and returns
     * the results of its callback, a list that kept results go on filling. As Cordova does, an
     * action the plugin does not handle gets an error, a JSONException it throws a JSON_EXCEPTION
     * result, and any other exception an error with its message; a finished callback keeps its
     * first answer.
     */
    public List<PluginResult> exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++nextCallbackId);
        results.put(callbackId, new CopyOnWriteArrayList<PluginResult>());
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        try {
            if (!plugins.get(service).execute(action, jsonArgs, callbackContext)) {
                callbackContext.error("Invalid action: " + action);
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        settle();
        return results.get(callbackId);
    }

    /**
     * Waits for the factory's thread, then runs what reached the main thread, until both are quiet.
     */
    public void settle() {
        for (int i = 0; i < 3; i++) {
            try {
                RTCFactory.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Adds a camera to the device, as Android's CameraManager reports it.
     */
    public void addCamera(String id, int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        CameraManager cameraManager = (CameraManager) activity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /**
     * Adds a built-in microphone to the device's audio inputs, as AudioManager reports them.
     */
    public void addMicrophone() {
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setInputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));
    }

    /**
     * On a device with a front camera, initializes the factory and returns the stream that
     * getUserMedia answers for the constraints.
     */
    public JSONObject captureStream(String constraints) throws JSONException {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        exec("AndroidRTCPlugin", "initializeFactory", "[]");
        return new JSONObject(exec("AndroidRTCPlugin", "getUserMedia", "[" + constraints + "]").get(0).getMessage())
                .getJSONObject("stream");
    }

    /**
     * Releases the factory a call left, as the page does when it goes away.
     */
    public void close() {
        if (RTCFactory.get() != null) {
            exec("AndroidRTCPlugin", "releaseFactory", "[]");
        }
    }
}
