// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the software video encoders.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
