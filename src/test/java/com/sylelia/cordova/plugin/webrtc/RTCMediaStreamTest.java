/*
 * Checks MediaStream_init and MediaStream_addTrack on tracks that getUserMedia created. JUnit
 * builds one instance per test method, so each test gets a fresh host, and close releases its
 * factory afterwards.
 */
package com.sylelia.cordova.plugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylelia.cordova.plugin.PluginHost;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTCMediaStreamTest {
    private final PluginHost host = new PluginHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void addTrackPutsGetUserMediasTracksInANewStreamAndInItsOwn() throws Exception {
        JSONObject media = host.captureStream("{\"audio\":true,\"video\":true}");
        String audioId = media.getJSONObject("audioTracks").keys().next();
        String videoId = media.getJSONObject("videoTracks").keys().next();

        // "local" is an id chosen by the caller. init keeps its callback open, so later results
        // for this stream can still arrive on it.
        List<PluginResult> init = host.exec("AndroidRTCPlugin", "MediaStream_init", "[\"local\"]");
        assertEquals(PluginResult.Status.OK, init.get(0).getStatus());
        assertTrue(init.get(0).getKeepCallback());
        assertEquals(PluginResult.Status.OK, host.exec("AndroidRTCPlugin", "MediaStream_addTrack", "[\"local\",\"" + audioId + "\"]").get(0).getStatus());
        host.exec("AndroidRTCPlugin", "MediaStream_addTrack", "[\"local\",\"" + videoId + "\"]");
        RTCMediaStream local = RTCMediaStream.getInstance("local");
        assertEquals(audioId, local.stream.audioTracks.get(0).id());
        assertEquals(videoId, local.stream.videoTracks.get(0).id());
        // toJSON keys its audio tracks by the same id the native track carries.
        assertEquals(audioId, local.toJSON().getJSONObject("audioTracks").keys().next());

        // Adding a track to the stream that already holds it answers OK but leaves one audio
        // track, not two.
        String own = "[\"" + media.getString("id") + "\",\"" + audioId + "\"]";
        assertEquals(PluginResult.Status.OK, host.exec("AndroidRTCPlugin", "MediaStream_addTrack", own).get(0).getStatus());
        assertEquals(1, RTCMediaStream.getInstance(media.getString("id")).stream.audioTracks.size());
    }
}
