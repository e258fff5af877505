// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: what sends one local track, under its stream ids.
package org.webrtc;

import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    final List<String> streamIds;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
