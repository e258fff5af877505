// Stand-in for the Cordova Android framework: the arguments of one call, as a JSON array.
package org.apache.cordova;

import org.json.JSONArray;

public class CordovaArgs {
    private final JSONArray baseArgs;

    public CordovaArgs(JSONArray args) {
        this.baseArgs = args;
    }
}
