/*
 * Wraps WebRTC audio and video tracks for a Cordova plugin and keeps each wrapper in a static map
 * keyed by track id, so the JavaScript actions wired up in register can find a track by id. The
 * factory methods build the source and the track. For video they also build a capturer that feeds
 * frames through a SurfaceTextureHelper. Video frames pass through a ProxyVideoSink, whose target
 * a renderer can swap. stop marks the track stopped, disables it and closes its renderer, while
 * close releases the capturer, source and helper and drops the track from the map. Both send the
 * ended event to the listener set by setListener, which is cleared after that one event.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RTCMediaStreamTrack {
    public MediaStreamTrack track;

    private final String id;
    private final String kind;

    private MediaSource source;
    private MediaStreamRenderer renderer;

    /**
     * stopped is set only by stop and closed only by close. setEnabled and render check both
     * flags.
     */
    private boolean stopped = false;
    private boolean closed = false;

    /**
     * Shared by every wrapper. Entries are added by the constructors and removed only in close, so
     * a stopped track stays findable by id.
     */
    private static Map<String, RTCMediaStreamTrack> instances = new HashMap<>();
    private final static String TAG = AndroidRTCPlugin.getTag("MediaStreamTrack");

    // 本地video
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Created only by the video constructor; audio wrappers leave it null.
     */
    private ProxyVideoSink sink;
    private CallbackContext listener;

    static void register(AndroidRTCPlugin plugin) {
        plugin.registerAction("MediaStreamTrack_setListener", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException{
                // args[0] is the track id, looked up in instances.
                RTCMediaStreamTrack mediaStreamTrack = getInstance(args.getString(0));

                mediaStreamTrack.setListener(args, callbackContext);
            }
        });

        plugin.registerAction("MediaStreamTrack_setEnabled", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException{
                String trackId = args.getString(0);
                // args[1] is the new enabled flag. No result is sent to callbackContext for this
                // action.
                boolean isEnabled = args.getBoolean(1);

                RTCMediaStreamTrack mediaStreamTrack = getInstance(trackId);
                mediaStreamTrack.setEnabled(isEnabled);
            }
        });

        plugin.registerAction("MediaStreamTrack_stop", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException{

                RTCMediaStreamTrack mediaStreamTrack = getInstance(args.getString(0));

                // stop keeps the track in instances; only close removes it.
                mediaStreamTrack.stop();
            }
        });
    }

    static RTCMediaStreamTrack getInstance(String id) {
        return instances.get(id);
    }

    /**
     * Returns a copy, so tracks that close while a caller walks the list do not change it.
     */
    static List<String> getTrackIds() {
        return new ArrayList<>(instances.keySet());
    }

    RTCMediaStreamTrack(AudioTrack track, MediaSource source) {
        this.track = track;
        this.id = track.id();
        this.kind = track.kind();
        this.source = source;

        // A second track with the same id replaces the earlier entry.
        instances.put(this.id, this);
    }

    RTCMediaStreamTrack(VideoTrack track, MediaSource source, VideoCapturer videoCapturer) {
        this.track = track;
        this.id = track.id();
        this.kind = track.kind();
        this.source = source;
        this.videoCapturer = videoCapturer;

        // The proxy is added to the track once. Later renderer changes only retarget the proxy,
        // without adding or removing sinks on the track.
        sink = new ProxyVideoSink();
        track.addSink(sink);

        instances.put(this.id, this);
    }

    /**
     * Keeps the callback open for the one statechange event, sent when the track ends.
     */
    private synchronized void setListener(JSONArray args, CallbackContext callbackContext) throws JSONException {
        listener = callbackContext;
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Tells the listener, once, that the track has ended.
     */
    private synchronized void sendEnded() {
        if (listener == null) {
            return;
        }
        try {
            listener.success(new JSONObject().put("type", "statechange").put("readyState", "ended"));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        listener = null;
    }

    /**
     * Runs on the factory's executor, so the change is asynchronous. The closed and stopped flags
     * are checked when the task runs, not when it is queued; a stopped track can only be disabled.
     */
    private void setEnabled(final boolean isEnabled) {
        RTCFactory.get().execute(new Runnable() {
            @Override
            public void run() {
                // For example, on a stopped track setEnabled(true) makes (!stopped || !isEnabled)
                // false and only logs, while setEnabled(false) still applies.
                if (!closed && (!stopped || !isEnabled) && track != null) {
                    track.setEnabled(isEnabled);
                } else {
                    Log.e(TAG, "Trying to access disposed track: " + id);
                }
            }
        });
    }

    private void stop() {
        if (stopped) {
            Log.e(TAG, "Trying to access stopped track: " + id);
            return;
        }

        // The flag is set before setEnabled(false) is queued, so the queued task and any later
        // enable request both see the track as stopped.
        this.stopped = true;

       // The disable runs later on the factory executor, so the track may still be enabled when
       // the ended event is sent.
       setEnabled(false);
        sendEnded();

        if (renderer != null) {
            renderer.close();
        }
    }

    /**
     * Always reports readyState live and enabled true, whatever the flags hold. The fields are
     * nested under the id, as in {"<id>": {"id": "<id>", "kind": "video", ...}}.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put(
                id,
                new JSONObject()
                        .put("readyState", "live")
                        .put("id", id)
                        .put("kind", kind)
                        .put("enabled", true)
                        .put("trackId", id)
        );
    }

    /**
     * Repeated calls do nothing. The capturer is stopped and disposed before its source, so no
     * frames reach a disposed source. An interrupted stopCapture is logged and disposal still goes
     * ahead. The closed track leaves instances.
     */
    public void close() {
        if (this.closed){
            return;
        }

        if (this.videoCapturer != null) {
            try {
                this.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.videoCapturer.dispose();
            this.videoCapturer = null;
        }

        if (this.source != null) {
            this.source.dispose();
            this.source = null;
        }

        if (this.surfaceTextureHelper != null) {
            this.surfaceTextureHelper.dispose();
            this.surfaceTextureHelper = null;
        }

        // Set only after the capturer, source and helper are released, so a repeated call skips
        // the releases.
        this.closed = true;
        instances.remove(id);
        sendEnded();
    }

    public void render(MediaStreamRenderer renderer) {
        // The renderer is stored even on a closed or stopped track, so a later stop can still
        // close it.
        this.renderer = renderer;
        if (this.closed || this.stopped || this.track == null) {
            return;
        }

        if (renderer != null) {
            // Frames go to the new renderer's sink and no longer reach the previous target.
            this.sink.setTarget(renderer.getSink());
        } else {
            this.sink.setTarget(null);
        }
    }

    public void closeRender(MediaStreamRenderer renderer) {
        // Clears the target only if this renderer's sink is the current one, so closing an older
        // renderer does not detach a newer one.
        this.sink.clearTarget(renderer.getSink());
    }

    public static RTCMediaStreamTrack createAudioTrack(String id, MediaConstraints audioConstraints) {
        RTCFactory factory = RTCFactory.get();
        AudioSource audioSource = factory.createAudioSource(audioConstraints);
        AudioTrack audioTrack = factory.createAudioTrack(id, audioSource);
        return new RTCMediaStreamTrack(audioTrack, audioSource);
    }

    public static RTCMediaStreamTrack createVideoTrack(String id, MediaConstraints videoConstraints) {
        Config config = Config.createDefault();
        // The capturer comes from RTCVideoCapturer, built from the default config.
        VideoCapturer videoCapturer = new RTCVideoCapturer(config).create();

        return createVideoTrack(id, videoConstraints, videoCapturer);
    }

    private static RTCMediaStreamTrack createVideoTrack(String id, MediaConstraints videoConstraints, VideoCapturer videoCapturer) {
        RTCFactory factory = RTCFactory.get();
        Config config = Config.createDefault();
        // Capture frames use a thread named CaptureThread that shares the factory's EGL context.
        // The capturer must be initialized with this helper and the source's observer before
        // startCapture.
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(
                "CaptureThread", factory.getEglBase().getEglBaseContext());
        VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(
                surfaceTextureHelper,
                config.getApplicationContext(),
                videoSource.getCapturerObserver());
        // Width 480, height 640, 30 frames per second.
        videoCapturer.startCapture(480, 640, 30);

        VideoTrack videoTrack = factory.createVideoTrack(id, videoSource);
        videoTrack.setEnabled(true);

        RTCMediaStreamTrack mediaStreamTrack = new RTCMediaStreamTrack(videoTrack, videoSource, videoCapturer);
        // The constructor does not take the helper, so it is set here. close disposes it.
        mediaStreamTrack.surfaceTextureHelper = surfaceTextureHelper;
        return mediaStreamTrack;
    }

    /**
     * The methods are synchronized, so a frame is never delivered while the target is being
     * swapped or cleared.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // Frames that arrive while no renderer is attached are dropped.
            if (target == null) {
                return;
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }

        synchronized public void clearTarget(VideoSink target)  {
            if (this.target == target)
                this.target = null;
        }
    }
}
