/*
 * Runs two peer connections against each other inside one host. setUp captures a stream with audio
 * and video. call sends an "RTCPeerConnection_" action with the connection id first and an
 * optional JSON argument second, and returns the first result. The list returned by
 * new_RTCPeerConnection is a kept event callback that fills with JSON events. events and lastState
 * read such a list by type, so they only see what had arrived by the time exec's settle returned.
 */
package com.sylelia.cordova.plugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylelia.cordova.plugin.PluginHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTCPeerConnectionTest {
    /**
     * The one ICE server named is a STUN address on loopback.
     */
    private static final String CONFIG = "{\"iceServers\":[{\"urls\":\"stun:127.0.0.1:3478\"}]}";
    private PluginHost host;
    private JSONObject stream;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        stream = host.captureStream("{\"audio\":true,\"video\":true}");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private PluginResult call(String action, int pcId, String arg) throws Exception {
        List<PluginResult> results = host.exec("AndroidRTCPlugin", "RTCPeerConnection_" + action,
                "[" + pcId + (arg == null ? "" : "," + arg) + "]");
        return results.get(0);
    }

    private static List<JSONObject> events(List<PluginResult> results, String type) throws JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (PluginResult result : results) {
            // Each non-null message is parsed as a JSON object, so every event result in the list
            // must be one and carry a type field.
            if (result.getMessage() != null && new JSONObject(result.getMessage()).getString("type").equals(type)) {
                events.add(new JSONObject(result.getMessage()));
            }
        }
        return events;
    }

    private static String lastState(List<PluginResult> results) throws JSONException {
        List<JSONObject> changes = events(results, "iceconnectionstatechange");
        // Takes the latest change, so the answer is the state reached by the time the list was
        // read; the list must hold at least one change.
        return changes.get(changes.size() - 1).getString("iceConnectionState");
    }

    @Test
    public void twoConnectionsNegotiateExchangeCandidatesConnectAndReceiveTheStream() throws Exception {
        List<PluginResult> one = host.exec("AndroidRTCPlugin", "new_RTCPeerConnection", "[1," + CONFIG + "]");
        List<PluginResult> two = host.exec("AndroidRTCPlugin", "new_RTCPeerConnection", "[2," + CONFIG + "]");
        // The constructor's result is kept, and its list gathers the icecandidate,
        // iceconnectionstatechange and addstream events checked below.
        assertTrue(one.get(0).getKeepCallback());
        call("addStream", 1, "\"" + stream.getString("id") + "\"");

        String offer = call("createOffer", 1, null).getMessage();
        assertEquals("offer", new JSONObject(offer).getString("type"));
        // The steps follow the offer/answer exchange: 1 sets its offer, 2 takes it as remote and
        // answers, then 1 takes the answer.
        call("setLocalDescription", 1, offer);
        call("setRemoteDescription", 2, offer);
        String answer = call("createAnswer", 2, null).getMessage();
        // setLocalDescription answers with the very description it was given.
        assertEquals(answer, call("setLocalDescription", 2, answer).getMessage());
        call("setRemoteDescription", 1, answer);

        // Candidates gathered on each side during negotiation are handed to the other side; only
        // those added to connection 2 have their status checked.
        for (JSONObject event : events(one, "icecandidate")) {
            assertEquals(PluginResult.Status.OK, call("addIceCandidate", 2, event.getJSONObject("candidate").toString()).getStatus());
        }
        for (JSONObject event : events(two, "icecandidate")) {
            call("addIceCandidate", 1, event.getJSONObject("candidate").toString());
        }
        // Both sides reach connected once each holds the other's candidates.
        assertEquals("connected", lastState(one));
        assertEquals("connected", lastState(two));

        // The receiving side reports the sender's stream id and track ids unchanged. The sender
        // gets no addstream because connection 2 added no stream.
        JSONObject received = events(two, "addstream").get(0).getJSONObject("stream");
        assertEquals(stream.getString("id"), received.getString("id"));
        assertEquals(stream.getJSONObject("audioTracks").keys().next(), received.getJSONObject("audioTracks").keys().next());
        assertEquals(stream.getJSONObject("videoTracks").keys().next(), received.getJSONObject("videoTracks").keys().next());
        assertTrue(events(one, "addstream").isEmpty());
    }

    @Test
    public void addStreamPutsTheTracksInTheOfferAndRemoveStreamTakesThemOut() throws Exception {
        host.exec("AndroidRTCPlugin", "new_RTCPeerConnection", "[1,{}]");
        // Lines of the form "a=msid:" plus the stream id, a space and the track id mark each track
        // of the stream in the SDP.
        String audio = "a=msid:" + stream.getString("id") + " " + stream.getJSONObject("audioTracks").keys().next();
        String video = "a=msid:" + stream.getString("id") + " " + stream.getJSONObject("videoTracks").keys().next();

        call("addStream", 1, "\"" + stream.getString("id") + "\"");
        String offer = new JSONObject(call("createOffer", 1, null).getMessage()).getString("sdp");
        assertTrue(offer.contains(audio) && offer.contains(video));

        // A new offer made after removeStream contains neither line.
        assertEquals(PluginResult.Status.OK, call("removeStream", 1, "\"" + stream.getString("id") + "\"").getStatus());
        offer = new JSONObject(call("createOffer", 1, null).getMessage()).getString("sdp");
        assertFalse(offer.contains(audio) || offer.contains(video));
    }

    @Test
    public void refusedCallsAnswerErrors() throws Exception {
        host.exec("AndroidRTCPlugin", "new_RTCPeerConnection", "[1," + CONFIG + "]");
        // createAnswer on a connection with no remote offer is refused with an error.
        assertEquals(PluginResult.Status.ERROR, call("createAnswer", 1, null).getStatus());
        // An ICE server entry without urls fails to parse, and the host answers JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION, host.exec("AndroidRTCPlugin", "new_RTCPeerConnection",
                "[2,{\"iceServers\":[{\"username\":\"user\"}]}]").get(0).getStatus());

        host.exec("AndroidRTCPlugin", "RTCPeerConnection_close", "[1]");
        PluginResult afterClose = call("createOffer", 1, null);
        assertEquals(PluginResult.Status.ERROR, afterClose.getStatus());
        // After close, calls on the same id are refused with this message.
        assertEquals("Cannot execute operation because peer connection object is not constructed", afterClose.getMessage());
    }
}
