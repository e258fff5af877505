/*
 * Java-side wrapper of a WebRTC MediaStream, kept in a static map by id so that Cordova actions
 * can find it. A stream comes either from JavaScript through "MediaStream_init", where the native
 * stream is built later on the factory executor, or from wrapping an existing native stream, which
 * registers it at once. Tracks are added on the executor and recorded in per-kind lists. render
 * forwards to each video track, and toJSON reports the first track of each kind.
 */
package com.sylelia.cordova.plugin.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public class RTCMediaStream {
  /**
   * Mirrors tracks added to the native stream; toJSON reports only index 0 of each list.
   */
  private final List<RTCMediaStreamTrack> audioTracks = new ArrayList<RTCMediaStreamTrack>();
  private final List<RTCMediaStreamTrack> videoTracks = new ArrayList<RTCMediaStreamTrack>();
  public final String id;
  /**
   * Null until build()'s task runs and again after dispose(); execute() skips queued work while it
   * is null.
   */
  MediaStream stream;
  private CallbackContext callbackContext;
  private RTCFactory factory;

  public static void register(AndroidRTCPlugin plugin) {
    plugin.registerAction("MediaStream_init", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String id = args.getString(0);
        // A duplicate id gets no callback result at all. The OK result keeps the JavaScript
        // callback open, and the map entry exists before the native stream is built.
        if (!instances.containsKey(id)) {
          RTCMediaStream stream = createStream(id, callbackContext);
          instances.put(stream.id, stream);
          PluginResult result = new PluginResult(PluginResult.Status.OK);
          result.setKeepCallback(true);
          callbackContext.sendPluginResult(result);
        }
      }
    });

    plugin.registerAction("MediaStream_setListener", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // No-op.
      }
    });

    plugin.registerAction("MediaStream_addTrack", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // An unknown id makes getInstance return null, and the next line then throws.
        RTCMediaStream stream = getInstance(args.getString(0));
        stream.addTrack(args, callbackContext);
      }
    });
  }

  static RTCMediaStream getInstance(String id) {
    return instances.get(id);
  }

  private static RTCMediaStream createStream(String id, CallbackContext callbackContext) throws JSONException {
    RTCFactory factory = RTCFactory.get();
    return new RTCMediaStream(id, callbackContext, factory);
  }

  /**
   * Registers itself at once, replacing any entry with the same id, and has no callback context.
   */
  RTCMediaStream(MediaStream nativeStream) {
    this.id = nativeStream.getId();
    this.stream = nativeStream;
    this.factory = RTCFactory.get();
    instances.put(id, this);
  }

  /**
   * Unlike the wrapping constructor, this one does not register itself; "MediaStream_init" puts it
   * in the map.
   */
  RTCMediaStream(final String id, final CallbackContext callbackContext, final RTCFactory factory) {
    this.id = id;
    this.callbackContext = callbackContext;
    this.factory = factory;

    build();
  }

  private void build() {
    factory.execute(new Runnable() {
      @Override
      public void run() {
        stream = factory.createNakedMediaStream(id);
      }
    });
  }

  /**
   * Two guards apply: factory.execute skips the task if the native factory is missing, and the
   * stream check skips it before build() or after dispose().
   */
  private void execute(final Runnable runnable) {
    factory.execute(new Runnable() {
      @Override
      public void run() {
        if (stream != null) {
          runnable.run();
        }
      }
    });
  }

  /**
   * "audioTracks" and "videoTracks" each hold one object, empty when there is no track of that
   * kind. Any exception is printed and null is returned.
   */
  public JSONObject toJSON() {
    try {
      JSONObject audioTrack = audioTracks.isEmpty() ? new JSONObject() : audioTracks.get(0).toJSON();
      JSONObject videoTrack = videoTracks.isEmpty() ? new JSONObject() : videoTracks.get(0).toJSON();

      return new JSONObject()
              .put("id", id)
              .put("audioTracks", audioTrack)
              .put("videoTracks", videoTrack);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Calls the native stream directly, so stream must already be built.
   */
  public void addAudioTrack(RTCMediaStreamTrack track) {
    audioTracks.add(track);
    this.stream.addTrack((AudioTrack) track.track);
  }

  public void addVideoTrack(RTCMediaStreamTrack track) {
    videoTracks.add(track);
    this.stream.addTrack((VideoTrack) track.track);
  }

  public void render(MediaStreamRenderer pane) {
    for (RTCMediaStreamTrack track : videoTracks) {
      track.render(pane);
    }
  }

  public void closeRender(MediaStreamRenderer pane) {
    for (RTCMediaStreamTrack track : videoTracks) {
      track.closeRender(pane);
    }
  }

  private void addTrack(JSONArray args, CallbackContext callbackContext) throws JSONException {
    final RTCMediaStreamTrack track = RTCMediaStreamTrack.getInstance(args.getString(1));

    execute(new Runnable() {
      @Override
      public void run() {

        // The list is updated only when the native add returns true.
        if (track.track instanceof AudioTrack) {
          if (stream.addTrack((AudioTrack) track.track)) {
            addAudioTrack(track);
          }
        } else {
          if (stream.addTrack((VideoTrack) track.track)) {
            addVideoTrack(track);
          }
        }
        // Success is sent even when the native add returned false; if the stream is null, the
        // whole task is skipped and no result is sent.
        callbackContext.success();
      }
    });
  }

  /**
   * Setting stream to null makes later queued tasks skip in execute(). A second dispose does
   * nothing. The wrapper leaves instances, so its id can be initialised again.
   */
  public void dispose() {
    execute(new Runnable() {
      @Override
      public void run() {
        if (stream != null) {
          stream.dispose();
          stream = null;
          instances.remove(id);
        }
      }
    });
  }


  /**
   * Written by action handlers and by constructors, and emptied of an id on the executor thread by
   * dispose().
   */
  private static Map<String, RTCMediaStream> instances = new HashMap<String, RTCMediaStream>();
}
