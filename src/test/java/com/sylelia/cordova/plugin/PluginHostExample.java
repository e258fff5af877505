package com.sylelia.cordova.plugin;

import android.hardware.camera2.CameraCharacteristics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls of a file, one a line as "Service action [json args]" (# starts a
 * comment), through PluginHost on a device with one front camera and a built-in microphone, and
 * prints each result as it arrives. In the arguments, $stream, $audio and $video stand for the ids
 * of the last stream that getUserMedia answered, and $sdp for the last session description
 * answered. mvn -q test -Dtest=PluginHostExample -Dsurefire.failIfNoSpecifiedTests=false [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();
        host.addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        host.addMicrophone();
        host.listener = new PluginHost.Listener() {
            @Override
            public void onResult(String callbackId, PluginResult result) {
                System.out.println("  " + callbackId + " " + result.getStatus() + " " + result.getMessage()
                        + (result.getKeepCallback() ? " (kept)" : ""));
            }
        };
        Map<String, String> names = new HashMap<String, String>();
        String calls = System.getProperty("calls", "example/calls.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(calls))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] call = line.split("\\s+", 3);
                String args = call.length > 2 ? call[2] : "[]";
                for (Map.Entry<String, String> name : names.entrySet()) {
                    args = args.replace(name.getKey(), name.getValue());
                }
                System.out.println("> " + call[0] + " " + call[1] + " " + args);
                remember(names, host.exec(call[0], call[1], args));
            }
        }
    }

    private static void remember(Map<String, String> names, List<PluginResult> results) throws JSONException {
        for (PluginResult result : results) {
            if (result.getMessage() != null && result.getMessage().startsWith("{\"sdp\"")) {
                names.put("$sdp", result.getMessage());
            }
            if (result.getMessage() != null && result.getMessage().startsWith("{\"stream\"")) {
                JSONObject stream = new JSONObject(result.getMessage()).getJSONObject("stream");
                names.put("$stream", stream.getString("id"));
                for (String kind : new String[] { "audio", "video" }) {
                    Iterator<String> ids = stream.getJSONObject(kind + "Tracks").keys();
                    if (ids.hasNext()) {
                        names.put("$" + kind, ids.next());
                    }
                }
            }
        }
    }
}
