// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: a data channel, which nothing here opens.
package org.webrtc;

public class DataChannel {
}
