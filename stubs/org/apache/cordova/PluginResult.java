// Stand-in for the Cordova Android framework: one result of a plugin call, with its status and
// message, sent back to the page by the web view.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    public enum Status { OK, ERROR, JSON_EXCEPTION }

    private final Status status;
    private final Object message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (Object) null);
    }

    public PluginResult(Status status, String message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, int message) {
        this(status, (Object) message);
    }

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The message as the page receives it: JSON text for objects and arrays, a string as it is.
     */
    public String getMessage() {
        return message == null ? null : message.toString();
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
