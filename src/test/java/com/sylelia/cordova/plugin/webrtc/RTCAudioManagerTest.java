/*
 * Checks the audio actions of AndroidRTCPlugin against Robolectric's AudioManager and the host
 * activity. No factory is initialized, and these actions still answer OK without one.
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTCAudioManagerTest {
    @Test
    public void earpieceTurnsTheSpeakerphoneOffAndSpeakerOn() throws Exception {
        PluginHost host = new PluginHost();
        AudioManager audioManager = (AudioManager) host.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone starts on, so that turning it off can only be the earpiece call's
        // doing.
        audioManager.setSpeakerphoneOn(true);

        assertEquals(PluginResult.Status.OK, host.exec("AndroidRTCPlugin", "selectAudioOutputEarpiece", "[]").get(0).getStatus());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(PluginResult.Status.OK, host.exec("AndroidRTCPlugin", "selectAudioOutputSpeaker", "[]").get(0).getStatus());
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void volumeControlStreamIsTheActivitysAndRefusesANonNumber() throws Exception {
        PluginHost host = new PluginHost();
        // The argument 0 is a stream type. The activity reports STREAM_VOICE_CALL back for it, and
        // the getter answers the same number as text.
        assertEquals(PluginResult.Status.OK, host.exec("AndroidRTCPlugin", "setVolumeControlStream", "[0]").get(0).getStatus());
        assertEquals(AudioManager.STREAM_VOICE_CALL, host.activity.getVolumeControlStream());
        assertEquals("0", host.exec("AndroidRTCPlugin", "getVolumeControlStream", "[]").get(0).getMessage());

        List<PluginResult> refused = host.exec("AndroidRTCPlugin", "setVolumeControlStream", "[\"loud\"]");
        // A non-number gets exactly one result, an error, and the activity keeps the stream that
        // was set before.
        assertEquals(1, refused.size());
        assertEquals(PluginResult.Status.ERROR, refused.get(0).getStatus());
        assertEquals(AudioManager.STREAM_VOICE_CALL, host.activity.getVolumeControlStream());
    }
}
