// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the audio device module a factory plays and records through.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
