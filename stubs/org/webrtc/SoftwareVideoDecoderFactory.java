// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the software video decoders.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
