/*
 * Backs each JavaScript-side peer connection with a native WebRTC PeerConnection, keyed by an
 * integer id that the caller passes as the first argument of every action. register maps action
 * names to handlers that look the instance up in a static map and forward the JSON arguments. Each
 * instance hands its native work to the factory's execute method, wrapped so that nothing runs
 * once the connection is gone. The callback given at creation stays open and receives ICE state,
 * candidate and added-stream events from the observer. Each signaling call answers on its own
 * callback through SignalingSdpObserver, and a successfully set local description is cached so
 * candidate events can carry it.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class RTCPeerConnection {

    private static final String TAG = AndroidRTCPlugin.getTag("RTCPeerConnection");

    /**
     * Live connections by the id from args[0]. Creating with an id already present replaces the
     * earlier entry. Close disposes only the native object and leaves the entry here, so later
     * actions on that id reach execute and take its disposed branch. An id that was never created
     * makes instances.get return null and the handler throws NullPointerException.
     */
    private static final Map<Integer, RTCPeerConnection> instances = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public final int pcId;
    /**
     * The config object from args[1], read once by build for its iceServers entry.
     */
    private final JSONObject options;
    private RTCFactory factory;
    /**
     * Created before build so the native connection reports through it from the start.
     */
    private PeerConnection.Observer observer;

    /**
     * Assigned inside factory.execute by build and set to null by close; both execute overloads
     * check it before running an operation.
     */
    private PeerConnection peerConnection;
    /**
     * Set only by SignalingSdpObserver.onSetSuccess for descriptions applied with
     * setLocalDescription, and sent along with every icecandidate event.
     */
    private SessionDescription localDescription;
    /**
     * The creation callback. Every result sent on it sets keepCallback, so the observer can keep
     * pushing events to the same JavaScript handler.
     */
    private CallbackContext callbackContext;

    public static void register(AndroidRTCPlugin plugin, final CordovaInterface cordova, final CordovaWebView webView) {

        // Expects args as [pcId, options]. The empty OK result keeps the callback registered so
        // that the observer's later events arrive on it.
        plugin.registerAction("new_RTCPeerConnection", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                RTCPeerConnection peerConnection = createRTCPeerConnection(args, callbackContext);
                instances.put(peerConnection.pcId, peerConnection);
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        });

        plugin.registerAction("RTCPeerConnection_setLocalDescription", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                // Every handler below reads the id from args[0] and leaves the rest of args to the
                // instance method.
                int pcId = getPCid(args);
                instances.get(pcId).setLocalDescription(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_setRemoteDescription", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                int pcId = getPCid(args);
                instances.get(pcId).setRemoteDescription(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_addStream", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                int pcId = getPCid(args);
                instances.get(pcId).addStream(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_removeStream", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                int pcId = getPCid(args);
                instances.get(pcId).removeStream(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_close", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                int pcId = getPCid(args);
                // Close is given no callback, so the JavaScript side gets no result for it.
                instances.get(pcId).close(args);
            }
        });

        plugin.registerAction("RTCPeerConnection_createOffer", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                int pcId = getPCid(args);
                instances.get(pcId).createOffer(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_createAnswer", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                int pcId = getPCid(args);
                instances.get(pcId).createAnswer(args, callbackContext);
            }
        });

        plugin.registerAction("RTCPeerConnection_addIceCandidate", new AndroidRTCPlugin.ActionHandler() {
            @Override
            public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
                int pcId = getPCid(args);
                instances.get(pcId).addIceCandidate(args, callbackContext);
            }
        });
    }

    /**
     * getJSONObject throws JSONException when args[1] is missing or is not an object. The error
     * then propagates out of the action handler before anything is stored.
     */
    private static RTCPeerConnection createRTCPeerConnection(JSONArray args, CallbackContext callbackContext) throws JSONException {
        int pcId = getPCid(args);
        JSONObject options = args.getJSONObject(1);
        RTCFactory factory = RTCFactory.get();
        return new RTCPeerConnection(pcId, options, factory, callbackContext);
    }

    /**
     * getInt throws JSONException when args[0] is missing or cannot be read as a number.
     */
    private static Integer getPCid(JSONArray args) throws JSONException {
        return args.getInt(0);
    }
    
    private RTCPeerConnection(int pcId, JSONObject options, RTCFactory factory, CallbackContext callbackContext) throws JSONException {
        this.pcId = pcId;
        this.options = options;
        this.factory = factory;
        this.callbackContext = callbackContext;
        this.observer = createObserver();
        
        build();
    }

    /**
     * ICE servers are parsed on the calling thread, so malformed JSON fails the constructor at
     * once. Only the native PeerConnection is created inside factory.execute, with BALANCED
     * bundling. For example, options {} gives an empty server list.
     */
    private void build() throws JSONException {
        final List<PeerConnection.IceServer> iceServers = options != null && options.has("iceServers") ? iceServersFromPCConfigJSON(options) : new ArrayList<PeerConnection.IceServer>();
        factory.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
                rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
                peerConnection = factory.createPeerConnection(rtcConfig, observer);
            }
        });
    }

    /**
     * Named unit of native work that subclasses override. The name appears only in log lines, and
     * the base run throws so that an operation without an override fails loudly.
     */
    private static class Operation implements Runnable {
        public final String name;
        Operation(String name) {
            this.name = name;
        }
        @Override
        public void run() {
            throw new RuntimeException("Operation (" + name + ") not implemented");
        }
    }

    /**
     * Used by close. If the connection is already null, it only logs, since no callback exists to
     * report to.
     */
    private void execute(final Operation operation) {
        factory.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    operation.run();
                } else {
                    Log.e(TAG, "Operation (" + operation.name + ") tries to access disposed peer connection");
                }
            }
        });
    }

    /**
     * Same null guard, but it also reports an error to the caller's callback, so a call on a
     * closed connection still gets an answer.
     */
    private void execute(final Operation operation, final CallbackContext callbackContext) {
        factory.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    operation.run();
                } else {
                    Log.e(TAG, "Operation (" + operation.name + ") tries to access disposed peer connection");
                    callbackContext.error("Cannot execute operation because peer connection object is not constructed");
                }
            }
        });
    }
    
    /**
     * Each entry must have "urls", read with getString, so a single entry yields one IceServer; a
     * missing "urls" throws JSONException. A missing username or credential becomes an empty
     * string. Servers keep their array order, so two entries give a list of two in the same order.
     */
    private List<PeerConnection.IceServer> iceServersFromPCConfigJSON(JSONObject pcConfig) throws JSONException {
        JSONArray servers = pcConfig.getJSONArray("iceServers");
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            String url = server.getString("urls");
            String username = server.has("username") ? server.getString("username") : "";
            String credential = server.has("credential") ? server.getString("credential") : "";
            PeerConnection.IceServer iceServer =
                PeerConnection.IceServer.builder(url)
                .setUsername(username)
                .setPassword(credential)
                .createIceServer();
            iceServers.add(iceServer);
        }
        return iceServers;
    }

    private PeerConnection.Observer createObserver() {
        // Only ICE connection changes, new local candidates and added remote streams are sent to
        // JavaScript. Renegotiation is logged, and the other callbacks do nothing.
        return new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            }
            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                try {
                    // The enum name is lowercased, so CONNECTED is sent as "connected".
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "iceconnectionstatechange")
                            .put("iceConnectionState", iceConnectionState.name().toLowerCase()));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }
            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }
            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            }
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                try {
                    // The event carries the candidate's sdp, mid and line index, plus the local
                    // description cached by the last successful setLocalDescription.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "icecandidate")
                            .put("candidate", new JSONObject()
                                    .put("candidate", iceCandidate.sdp)
                                    .put("sdpMid", iceCandidate.sdpMid)
                                    .put("sdpMLineIndex", iceCandidate.sdpMLineIndex))
                            .put("localDescription", new JSONObject()
                                    .put("type", localDescription.type.canonicalForm())
                                    .put("sdp", localDescription.description)));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    Log.i(TAG, "addice->" + new JSONObject()
                            .put("candidate", iceCandidate.sdp)
                            .put("sdpMid", iceCandidate.sdpMid)
                            .put("sdpMLineIndex", iceCandidate.sdpMLineIndex).toString());
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }
            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            }
            @Override
            public void onAddStream(MediaStream stream) {
                // These counts only feed the log line below.
                int audioCount = 0, videoCount = 0;
                try {
                    // Wraps the remote stream and each of its tracks so that toJSON can describe
                    // it in the addstream event. The tracks are wrapped with null for their extra
                    // constructor arguments.
                    RTCMediaStream rtcMediaStream = new RTCMediaStream(stream);
                    for (AudioTrack track : stream.audioTracks) {
                        audioCount++; rtcMediaStream.addAudioTrack(new RTCMediaStreamTrack(track, null));
                    }
                    for (VideoTrack track : stream.videoTracks) {
                        videoCount++; rtcMediaStream.addVideoTrack(new RTCMediaStreamTrack(track, null, null));
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject()
                            .put("type", "addstream")
                            .put("stream", rtcMediaStream.toJSON()));
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    Log.i(TAG, "onAddStream a=" + audioCount + " v=" + videoCount);
                } catch (JSONException e) {
                    reportError(e.toString());
                }
            }
            @Override
            public void onRemoveStream(MediaStream stream) {
            }
            @Override
            public void onDataChannel(DataChannel dataChannel) {
            }
            @Override
            public void onRenegotiationNeeded() {
                Log.i(TAG, "onRenegotiationNeeded");
            }
            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                // The track id is read and discarded; no event is sent for added tracks.
                rtpReceiver.track().id();
            }
        };
    }

    /**
     * Disposes the native connection and nulls the field, which makes every later operation on
     * this instance take the disposed branch of execute.
     */
    private void close(final JSONArray args) {
        execute(new Operation("close") {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
            }
        });
    }
    
    /**
     * The constraints ask to receive both audio and video. The observer has no stored description,
     * so onCreateSuccess returns the generated answer to the caller. It is not applied here: the
     * caller must pass it back through setLocalDescription.
     */
    private void createAnswer(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("createAnswer") {
            @Override
            public void run() {
                MediaConstraints sdpConstraints = new MediaConstraints();
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveAudio", "true"));
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", "true"));

                SdpObserver observer = new SignalingSdpObserver(callbackContext);
                peerConnection.createAnswer(observer, sdpConstraints);
            }
        }, callbackContext);
    }
    
    /**
     * Like createAnswer: the generated offer is only returned, and it becomes local only through a
     * later setLocalDescription call.
     */
    private void createOffer(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("createOffer") {
            @Override
            public void run() {
                MediaConstraints sdpConstraints = new MediaConstraints();
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveAudio", "true"));
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", "true"));

                SdpObserver observer = new SignalingSdpObserver(callbackContext);
                peerConnection.createOffer(observer, sdpConstraints);
            }
        }, callbackContext);
    }
    
    /**
     * args[1] is {type, sdp}, and type is read with fromCanonicalForm, so "offer" becomes OFFER.
     * isLocal is false, so the cached local description is untouched, and on success the same
     * description is echoed back to the caller.
     */
    private void setRemoteDescription(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("setRemoteDescription") {
            @Override
            public void run() {
                try {
                    JSONObject sdpJSON = args.getJSONObject(1);
                    SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(sdpJSON.getString("type"));
                    SessionDescription sdp = new SessionDescription(type, sdpJSON.getString("sdp"));
                    SdpObserver observer = new SignalingSdpObserver(callbackContext, sdp, false);
                    peerConnection.setRemoteDescription(observer, sdp);
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }

    /**
     * Same argument shape as setRemoteDescription, but isLocal is true, so a successful set also
     * caches the description for icecandidate events.
     */
    private void setLocalDescription(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("setLocalDescription") {
            @Override
            public void run() {
                try {
                    JSONObject sdpJSON = args.getJSONObject(1);
                    SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(sdpJSON.getString("type"));
                    SessionDescription sdp = new SessionDescription(type, sdpJSON.getString("sdp"));
                    SdpObserver observer = new SignalingSdpObserver(callbackContext, sdp, true);
                    peerConnection.setLocalDescription(observer, sdp);
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }
    
    /**
     * args[1] is {sdpMid, sdpMLineIndex, candidate}, with the mid and line index passed to the
     * native constructor first. Success is sent as soon as the candidate has been handed to the
     * connection.
     */
    private void addIceCandidate(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("addIceCandidate") {
            @Override
            public void run() {
                try {
                    JSONObject json = args.getJSONObject(1);
                    Log.i(TAG, "addice<-" + json.toString());
                    IceCandidate iceCandidate = new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));
                    peerConnection.addIceCandidate(iceCandidate);
                    callbackContext.success();
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }

    /**
     * args[1] is the id of a stream registered in RTCMediaStream. Every audio track, then every
     * video track, is added with that id as its only stream id. The success flags go only to the
     * debug log, and the callback gets success either way; a stream with no tracks leaves both
     * flags true.
     */
    private void addStream(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        execute(new Operation("addStream") {
            @Override
            public void run() {
                try {
                    String streamId = args.getString(1);
                    RTCMediaStream mstream = RTCMediaStream.getInstance(streamId);
                    List<String> streamIds = Arrays.asList(new String[] { streamId });

                    boolean audioAdded = true;
                    for (AudioTrack track : mstream.stream.audioTracks) {
                        audioAdded &= peerConnection.addTrack(track, streamIds) != null;
                    }
                    boolean videoAdded = true;
                    for (VideoTrack track : mstream.stream.videoTracks) {
                        videoAdded &= peerConnection.addTrack(track, streamIds) != null;
                    }
                    boolean success = audioAdded && videoAdded;
                    Log.d(TAG, "addStream " + streamId + " " + success);
                    callbackContext.success();
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }

    private void removeStream(final JSONArray args, final CallbackContext callbackContext) {
        execute(new Operation("removeStream") {
            @Override
            public void run() {
                try {
                    // args[1] is the local stream id; every sender of one of its tracks is removed.
                    RTCMediaStream mstream = RTCMediaStream.getInstance(args.getString(1));
                    for (RtpSender sender : peerConnection.getSenders()) {
                        // A sender matches when its track equals one in the stream's audio or
                        // video track lists.
                        if (mstream.stream.audioTracks.contains(sender.track()) || mstream.stream.videoTracks.contains(sender.track())) {
                            peerConnection.removeTrack(sender);
                        }
                    }
                    callbackContext.success();
                } catch (JSONException e) {
                    callbackContext.error(e.toString());
                }
            }
        }, callbackContext);
    }

    /**
     * One instance serves one signaling call and answers its callback once. For create calls sdp
     * is null and the description comes from onCreateSuccess. For set calls sdp holds the
     * description being applied, which onSetSuccess reports.
     */
    private class SignalingSdpObserver implements SdpObserver {

        private CallbackContext callbackContext;
        private SessionDescription sdp;
        private boolean isLocal;

        public SignalingSdpObserver(CallbackContext callbackContext) {
            this(callbackContext, null, false);
        }

        public SignalingSdpObserver(CallbackContext callbackContext, SessionDescription sdp, boolean isLocal) {
            this.callbackContext = callbackContext;
            this.sdp = sdp;
            this.isLocal = isLocal;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            signalSessionDescription(sdp);
        }

        /**
         * Only set calls reach here. The cache is updated before the description is echoed, so
         * events that follow already see it.
         */
        @Override
        public void onSetSuccess() {
            if (isLocal) {
                localDescription = sdp;
            }
            signalSessionDescription(sdp);
        }

        @Override
        public void onCreateFailure(String reason) {
            callbackContext.error(reason);
        }

        @Override
        public void onSetFailure(String reason) {
            callbackContext.error(reason);
        }

        /**
         * Sends {sdp, type} with the canonical type string, for example "answer".
         */
        private void signalSessionDescription(SessionDescription sdp) {
            try {
                JSONObject sdpJSON = new JSONObject()
                        .put("sdp", sdp.description)
                        .put("type", sdp.type.canonicalForm());
                callbackContext.success(sdpJSON);
            } catch (JSONException e) {
                callbackContext.error(e.toString());
            }
        }
    }

    /**
     * Errors from observer events are only logged; the JavaScript side is not told.
     */
    private void reportError(String msg) {
        Log.e(TAG, msg);
    }
}
