// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: a source of media for tracks.
package org.webrtc;

public class MediaSource {
    boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
