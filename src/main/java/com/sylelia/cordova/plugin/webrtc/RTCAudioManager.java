/*
 * Exposes Cordova actions that switch call audio between earpiece and speakerphone, and that read
 * or set which audio stream the activity's volume keys control. register must run first, since it
 * stores the activity and its application context in the static fields every handler uses.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class RTCAudioManager {

    private static Context applicationContext;
    private static Activity activity;

    public static void register(AndroidRTCPlugin plugin, Activity cordovaContext) {
        activity = cordovaContext;
        applicationContext = cordovaContext.getApplicationContext();

        // The two routing actions ignore their arguments and only fix the output name.
        plugin.registerAction("selectAudioOutputEarpiece", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                selectAudioOutput("earpiece", callbackContext);
            }
        });

        plugin.registerAction("selectAudioOutputSpeaker", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                selectAudioOutput("speaker", callbackContext);
            }
        });

        plugin.registerAction("getVolumeControlStream", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                getVolumeControlStream(callbackContext);
            }
        });

        plugin.registerAction("setVolumeControlStream", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                setVolumeControlStream(data, callbackContext);
            }
        });
    }

    /**
     * The handlers above pass only earpiece or speaker; any other name reports an error and leaves
     * routing unchanged.
     */
    private static void selectAudioOutput(String output, CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        switch (output) {
            case "earpiece":
                audioManager.setSpeakerphoneOn(false);
                callbackContext.success();
                break;
            case "speaker":
                audioManager.setSpeakerphoneOn(true);
                callbackContext.success();
                break;
            default:
                callbackContext.error("Unsupported audio ouput=" + output);
                break;
        }
    }

    private static void getVolumeControlStream(CallbackContext callbackContext) throws JSONException {
        try {
            // The value is an AudioManager stream constant, returned to JavaScript as an integer.
            int streamType = activity.getVolumeControlStream();
            callbackContext.success(streamType);
        } catch (Exception e) {
            // A failure is reported twice: the error callback fires first, and then the exception
            // is rethrown to the caller as a JSONException.
            callbackContext.error(e.getMessage());
            throw new JSONException(e.getMessage());
        }
    }

    private static void setVolumeControlStream(JSONArray data, CallbackContext callbackContext) throws JSONException {
        try {
            // The stream type is the first argument, passed on unchecked; a missing or non-numeric
            // value lands in the catch below.
            int streamType = data.getInt(0);
            activity.setVolumeControlStream(streamType);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            throw new JSONException(e.getMessage());
        }
    }

}
