// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: a stream that groups tracks under an id.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * False for a track the stream already holds.
     */
    public boolean addTrack(AudioTrack track) {
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
