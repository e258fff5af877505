// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
