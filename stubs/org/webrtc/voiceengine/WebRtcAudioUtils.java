// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the audio engine's process-wide choice of WebRTC's own audio processing.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static boolean useWebRtcBasedAcousticEchoCanceler;
    private static boolean useWebRtcBasedNoiseSuppressor;

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() {
        return useWebRtcBasedAcousticEchoCanceler;
    }

    /**
     * No setter exists, so WebRTC's own gain control is never chosen.
     */
    public static synchronized boolean useWebRtcBasedAutomaticGainControl() {
        return false;
    }

    public static synchronized boolean useWebRtcBasedNoiseSuppressor() {
        return useWebRtcBasedNoiseSuppressor;
    }
}
