// Stand-in for the Cordova Android framework: the web view that carries plugin results back to
// the page.
package org.apache.cordova;

import android.view.View;

public interface CordovaWebView {
    View getView();

    void sendPluginResult(PluginResult result, String callbackId);
}
