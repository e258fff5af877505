package com.sylelia.cordova.plugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylelia.cordova.plugin.PluginHost;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.VideoTrack;

/**
 * Checks track actions on the video track of a captured stream. setUp captures video only from a
 * front camera and keeps the track's id. MediaStreamTrack_setListener returns a kept callback
 * whose first result acknowledges the call, so track events start at index 1. ENDED is the exact
 * statechange message sent when a track ends.
 */
@RunWith(RobolectricTestRunner.class)
public class RTCMediaStreamTrackTest {
    private static final String ENDED = "{\"type\":\"statechange\",\"readyState\":\"ended\"}";
    private PluginHost host;
    private String videoId;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        videoId = host.captureStream("{\"video\":true}").getJSONObject("videoTracks").keys().next();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private List<PluginResult> exec(String action, String args) throws Exception {
        return host.exec("AndroidRTCPlugin", action, args);
    }

    @Test
    public void setEnabledSwitchesTheNativeTrack() throws Exception {
        // Reads enabled() on the native track, so the check shows the action reached it and not
        // only the JSON state.
        exec("MediaStreamTrack_setEnabled", "[\"" + videoId + "\",false]");
        assertFalse(RTCMediaStreamTrack.getInstance(videoId).track.enabled());
        exec("MediaStreamTrack_setEnabled", "[\"" + videoId + "\",true]");
        assertTrue(RTCMediaStreamTrack.getInstance(videoId).track.enabled());
    }

    @Test
    public void stopDisablesTheTrackEndsItOnceAndRefusesASecondStop() throws Exception {
        List<PluginResult> listener = exec("MediaStreamTrack_setListener", "[\"" + videoId + "\"]");
        assertTrue(listener.get(0).getKeepCallback());

        exec("MediaStreamTrack_stop", "[\"" + videoId + "\"]");
        assertFalse(RTCMediaStreamTrack.getInstance(videoId).track.enabled());
        // Stopping both disables the native track and sends ENDED as the listener's second result.
        assertEquals(ENDED, listener.get(1).getMessage());
        exec("MediaStreamTrack_setEnabled", "[\"" + videoId + "\",true]");
        // After a stop, setEnabled true leaves the track disabled.
        assertFalse(RTCMediaStreamTrack.getInstance(videoId).track.enabled());

        exec("MediaStreamTrack_stop", "[\"" + videoId + "\"]");
        exec("releaseFactory", "[]");
        // The second stop and the release add no results, so the listener still holds 2. The
        // refused access shows only as a log line under the MediaStreamTrack tag.
        assertEquals(2, listener.size());
        assertTrue(ShadowLog.getLogsForTag("MediaStreamTrack").stream()
                .anyMatch(log -> log.msg.equals("Trying to access stopped track: " + videoId)));
    }

    @Test
    public void releaseFactoryEndsTheTracksAndStopsTheCaptureThread() throws Exception {
        List<PluginResult> listener = exec("MediaStreamTrack_setListener", "[\"" + videoId + "\"]");
        CompletableFuture<Thread> captureThread = new CompletableFuture<Thread>();
        ((VideoTrack) RTCMediaStreamTrack.getInstance(videoId).track).addSink(frame -> captureThread.complete(Thread.currentThread()));
        Thread thread = captureThread.get(5, TimeUnit.SECONDS);
        // The release alone ends the track, with no stop call, and the capture thread is expected
        // to finish within 5 seconds.
        exec("releaseFactory", "[]");
        assertEquals(ENDED, listener.get(1).getMessage());
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
