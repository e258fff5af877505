/*
 * Registers the getUserMedia and enumerateDevices actions with the plugin and answers them.
 * getUserMedia hands its work to RTCFactory.execute, which creates a local stream with a fresh id.
 * It adds a video track and an audio track, each with its own id, as the constraints in args[0]
 * ask, then replies with the stream's JSON. enumerateDevices runs on the calling thread and
 * returns cameras from the video capturer's enumerator, followed by audio inputs from the system
 * AudioManager. Each replies through the callback it was given.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraEnumerator;
import org.webrtc.MediaConstraints;

/**
 * Bridge of the MediaDevices interface (getUserMedia, enumerateDevices).
 */
public class MediaDevices {
    private static final String TAG = AndroidRTCPlugin.getTag("MediaDevices");
    private static Map<Integer, MediaDevices> instances = new HashMap<Integer, MediaDevices>();

    public static void register(final AndroidRTCPlugin plugin) {
        plugin.registerAction("getUserMedia", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                getUserMedia(args, callbackContext);
            }
        });
        plugin.registerAction("enumerateDevices", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                enumerateDevices(args, callbackContext);
            }
        });
    }
    /**
     * A random UUID in upper case, 36 characters of hex digits and hyphens, used as the id of the
     * stream and of each track.
     */
    private static String generateId() {
        return UUID.randomUUID().toString().toUpperCase();
    }
    private static void getUserMedia(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final RTCFactory factory = RTCFactory.get();
        // The work goes through RTCFactory.execute rather than running inline, and the callback is
        // answered from inside the Runnable.
        factory.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String sid = generateId();
                    final RTCMediaStream stream = factory.createLocalMediaStream(sid);
                    // With no arguments, constraints stays null, so no track is created and a
                    // stream with no tracks is still returned.
                    JSONObject constraints = null;
                    if (args.length() > 0) {
                        constraints = args.getJSONObject(0);
                    }
                    // A key set to false asks for no track. Any other value is not read, and empty
                    // MediaConstraints are passed.
                    if (constraints != null && constraints.has("video") && constraints.optBoolean("video", true)) {
                        String id = generateId();
                        MediaConstraints videoConstraints = new MediaConstraints();
                        RTCMediaStreamTrack videoTrack = RTCMediaStreamTrack.createVideoTrack(id,
                                videoConstraints);
                        stream.addVideoTrack(videoTrack);
                        Log.i(TAG, "getUserMedia video track=" + id);
                    }

                    // Audio is checked separately from video, so {"audio":true} alone gives a
                    // stream with only an audio track.
                    if (constraints != null && constraints.has("audio") && constraints.optBoolean("audio", true)) {
                        String id = generateId();
                        MediaConstraints audioConstraints = new MediaConstraints();
                        RTCMediaStreamTrack audioTrack = RTCMediaStreamTrack.createAudioTrack(id,
                                audioConstraints);
                        stream.addAudioTrack(audioTrack);
                        Log.i(TAG, "getUserMedia audio track=" + id);
                    }
                    // The reply has the shape {stream: ...}, where the value is built by
                    // RTCMediaStream.toJSON.
                    JSONObject info = new JSONObject().put("stream", stream.toJSON());
                    callbackContext.success(info);
                } catch (JSONException ex) {
                    callbackContext.error(ex.toString());
                }
            }
        });
    }
    /**
     * One entry per camera of the enumerator that RTCVideoCapturer uses, then one per audio input
     * device, each {deviceId, kind, label}. args are not read.
     */
    private static void enumerateDevices(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONArray devices = new JSONArray();
        // A default Config is used both to build the capturer's enumerator and to reach the static
        // application context, which Config.initialize must already have set.
        Config config = Config.createDefault();
        CameraEnumerator enumerator = new RTCVideoCapturer(config).createEnumerator();
        for (String name : enumerator.getDeviceNames()) {
            // Camera names serve as device ids; for example, a back-facing camera named 0 gets the
            // label "camera 0, facing back".
            devices.put(new JSONObject().put("deviceId", name).put("kind", "videoinput")
                    .put("label", "camera " + name + ", facing " + (enumerator.isFrontFacing(name) ? "front" : "back")));
        }
        AudioManager audioManager = (AudioManager) config.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // AudioManager.getDevices needs API level 23 or later, and GET_DEVICES_INPUTS limits the
        // list to input devices. Each device's numeric id becomes a string deviceId, so 12 becomes
        // "12".
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            devices.put(new JSONObject().put("deviceId", String.valueOf(device.getId())).put("kind", "audioinput")
                    .put("label", device.getProductName().toString()));
        }
        // Replies with the array even when no camera or audio input was found.
        callbackContext.success(devices);
    }
}
