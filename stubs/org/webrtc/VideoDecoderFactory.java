// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: what makes video decoders.
package org.webrtc;

public interface VideoDecoderFactory {
}
