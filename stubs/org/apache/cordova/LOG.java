// Stand-in for the Cordova Android framework: its logging helper, handed on to android.util.Log.
package org.apache.cordova;

import android.util.Log;

public class LOG {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }
}
