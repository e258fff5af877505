/*
 * Checks getUserMedia and enumerateDevices against a simulated device. setUp gives each test a
 * front camera "0" and an initialized factory, and tearDown releases the factory through close.
 * Answers are read as JSON whose audioTracks and videoTracks objects are keyed by track id. Those
 * ids are then looked up in RTCMediaStream and RTCMediaStreamTrack to reach the native objects
 * behind the answer.
 */
package com.sylelia.cordova.plugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;

import com.sylelia.cordova.plugin.PluginHost;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class MediaDevicesTest {
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        host.addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        // Tests take the factory as already initialized here; calling initializeFactory a second
        // time would answer an error instead.
        host.exec("AndroidRTCPlugin", "initializeFactory", "[]");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void getUserMediaAnswersAStreamWithAnAudioAndAVideoTrackThatCameraFramesReach() throws Exception {
        PluginResult result = host.exec("AndroidRTCPlugin", "getUserMedia", "[{\"audio\":true,\"video\":true}]").get(0);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        JSONObject stream = new JSONObject(result.getMessage()).getJSONObject("stream");
        String audioId = stream.getJSONObject("audioTracks").keys().next();
        String videoId = stream.getJSONObject("videoTracks").keys().next();
        assertEquals("audio", stream.getJSONObject("audioTracks").getJSONObject(audioId).getString("kind"));
        // The id in the answer equals that of the first audio track on the native stream
        // registered under the answered stream id, so the JSON mirrors the native object.
        assertEquals(audioId, RTCMediaStream.getInstance(stream.getString("id")).stream.audioTracks.get(0).id());

        // Three frames show that capture keeps delivering, not just once. If a frame's width were
        // not 480, the assertion would throw on the delivering thread before countDown. The latch
        // would then never reach zero, and the await below would fail after 5 seconds.
        final CountDownLatch frames = new CountDownLatch(3);
        ((VideoTrack) RTCMediaStreamTrack.getInstance(videoId).track).addSink(new VideoSink() {
            @Override
            public void onFrame(VideoFrame frame) {
                assertEquals(480, frame.getRotatedWidth());
                frames.countDown();
            }
        });
        assertTrue(frames.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void getUserMediaLeavesOutTheKindSetToFalse() throws Exception {
        // With video set to false the answer still carries a videoTracks object, only an empty
        // one.
        JSONObject stream = new JSONObject(host.exec("AndroidRTCPlugin", "getUserMedia", "[{\"audio\":true,\"video\":false}]")
                .get(0).getMessage()).getJSONObject("stream");
        assertEquals(1, stream.getJSONObject("audioTracks").length());
        assertEquals(0, stream.getJSONObject("videoTracks").length());
    }

    @Test
    public void enumerateDevicesListsTheCamerasAndAudioInputs() throws Exception {
        host.addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        host.addMicrophone();

        JSONArray devices = new JSONArray(host.exec("AndroidRTCPlugin", "enumerateDevices", "[]").get(0).getMessage());
        // Two cameras plus one microphone give three entries: first the cameras in the order they
        // were added, then the audio input.
        assertEquals(3, devices.length());
        assertEquals("0", devices.getJSONObject(0).getString("deviceId"));
        assertEquals("camera 0, facing front", devices.getJSONObject(0).getString("label"));
        assertEquals("camera 1, facing back", devices.getJSONObject(1).getString("label"));
        assertEquals("videoinput", devices.getJSONObject(1).getString("kind"));
        assertEquals("audioinput", devices.getJSONObject(2).getString("kind"));
    }
}
