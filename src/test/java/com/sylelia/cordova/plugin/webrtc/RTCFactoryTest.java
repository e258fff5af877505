/*
 * Checks the factory's lifecycle and the audio engine flags through the plugin's actions. status
 * returns only the status of a call's first result. close releases a factory only when
 * RTCFactory.get() is non-null, so a test that has already released it still tears down without
 * error.
 */
package com.sylelia.cordova.plugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.sylelia.cordova.plugin.PluginHost;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTCFactoryTest {
    private PluginHost host;

    @Before
    public void setUp() {
        host = new PluginHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private PluginResult.Status status(String action, String args) throws Exception {
        List<PluginResult> results = host.exec("AndroidRTCPlugin", action, args);
        return results.get(0).getStatus();
    }

    @Test
    public void factoryIsCreatedOnceWithSpeakerOnAndReleasedOnceRestoringIt() throws Exception {
        AudioManager audioManager = (AudioManager) host.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone starts off, so its coming on shows initializeFactory did it, and its
        // going off again shows releaseFactory restored the earlier value.
        audioManager.setSpeakerphoneOn(false);

        assertEquals(PluginResult.Status.OK, status("initializeFactory", "[]"));
        assertTrue(RTCFactory.get().isConstructed());
        assertTrue(audioManager.isSpeakerphoneOn());
        // A second initialize while a factory exists is refused, and so is a second release once
        // the factory is gone.
        assertEquals(PluginResult.Status.ERROR, status("initializeFactory", "[]"));

        assertEquals(PluginResult.Status.OK, status("releaseFactory", "[]"));
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(PluginResult.Status.ERROR, status("releaseFactory", "[]"));
    }

    @Test
    public void audioEngineFlagsReachTheNextConfig() throws Exception {
        // These flags are read by Config.createDefault, which takes nothing from the host, so they
        // outlive this test. The finally block sets all three back to false even when an assertion
        // fails, and the last check confirms the reset took hold.
        try {
            assertEquals(PluginResult.Status.OK, status("setWebRtcBasedAcousticEchoCanceler", "[true]"));
            assertEquals(PluginResult.Status.OK, status("setWebRtcBasedNoiseSuppressor", "[true]"));
            // For the OpenSL ES flag only the OK answer is checked; no config getter is asserted
            // for it.
            assertEquals(PluginResult.Status.OK, status("setBlacklistDeviceForOpenSLESUsage", "[true]"));
            Config config = Config.createDefault();
            assertTrue(config.isDisabledBuiltInAEC());
            assertTrue(config.isDisabledBuiltInNS());
        } finally {
            status("setWebRtcBasedAcousticEchoCanceler", "[false]");
            status("setWebRtcBasedNoiseSuppressor", "[false]");
            status("setBlacklistDeviceForOpenSLESUsage", "[false]");
        }
        assertFalse(Config.createDefault().isDisabledBuiltInAEC());
    }
}
