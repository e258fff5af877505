// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: what makes video encoders.
package org.webrtc;

public interface VideoEncoderFactory {
}
