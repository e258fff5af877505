// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: one captured picture.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;

    public VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
