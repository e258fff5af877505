// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: its logging, handed on to android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
