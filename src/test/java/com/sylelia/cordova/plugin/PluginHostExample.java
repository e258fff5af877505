package com.sylelia.cordova.plugin;

import android.hardware.camera2.CameraCharacteristics;

import java.io.BufferedReader;
import java.io.FileReader;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls of a file, one a line as "Service action [json args]" (# starts a
 * comment), through PluginHost on a device with one front camera, and prints each result as it
 * arrives. mvn -q test -Dtest=PluginHostExample -Dsurefire.failIfNoSpecifiedTests=false [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();
        host.addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        host.listener = new PluginHost.Listener() {
            @Override
            public void onResult(String callbackId, PluginResult result) {
                System.out.println("  " + callbackId + " " + result.getStatus() + " " + result.getMessage()
                        + (result.getKeepCallback() ? " (kept)" : ""));
            }
        };
        String calls = System.getProperty("calls", "example/calls.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(calls))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] call = line.split("\\s+", 3);
                System.out.println("> " + line);
                host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
            }
        }
    }
}
