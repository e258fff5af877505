/*
 * Drives the two non-media plugins through PluginHost and checks what each sends back for a known
 * action and for an unknown one. Each test builds its own host, so no plugin state carries over
 * from one test to the next.
 */
package com.sylelia.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    @Test
    public void appInfoAnswersIdAndVersionAndUnknownActionsAnError() throws Exception {
        PluginHost host = new PluginHost();
        List<PluginResult> info = host.exec("SyleliaPlugin", "Sylelia_getAppInfo", "[]");
        assertEquals(PluginResult.Status.OK, info.get(0).getStatus());
        assertEquals("{\"appId\":\"com.sylelia.syleliaApp\",\"version\":\"24.11.12\"}", info.get(0).getMessage());

        // The message names the action but differs from the host's "Invalid action" fallback, so
        // the error is sent by the plugin itself.
        List<PluginResult> unknown = host.exec("SyleliaPlugin", "Sylelia_nothing", "[]");
        assertEquals(PluginResult.Status.ERROR, unknown.get(0).getStatus());
        assertEquals("Unknown command Sylelia_nothing", unknown.get(0).getMessage());
    }

    @Test
    public void fetchTakesEveryActionAsHandledAndLogsIt() throws Exception {
        PluginHost host = new PluginHost();
        // An empty list means the plugin sent no result at all for this callback. The only trace
        // of the call is the log line, read back through Robolectric's ShadowLog.
        assertTrue(host.exec("FetchPlugin", "fetch", "[\"https://example.org\"]").isEmpty());
        assertEquals("execute: action=fetch", ShadowLog.getLogsForTag("FetchPlugin").get(0).msg);
    }
}
