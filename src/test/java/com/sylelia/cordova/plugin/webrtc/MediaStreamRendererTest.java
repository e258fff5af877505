/*
 * Tests the native views that MediaStreamRenderer places for a captured video stream. The xhdpi
 * qualifier gives a density of 2, so the layout sent with refresh shows up doubled on the view.
 * show creates a renderer with a numeric id, points it at the captured stream and sends the
 * layout. views collects the SurfaceViewRenderer children of the activity's content frame, which
 * is where the tests find them.
 */
package com.sylelia.cordova.plugin.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylelia.cordova.plugin.PluginHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MediaStreamRendererTest {
    /**
     * %d takes the z-index, so a test can change it alone. Every key is present because a refresh
     * missing one answers a JSON exception, as a test below shows.
     */
    private static final String LAYOUT = "{\"elementLeft\":10,\"elementTop\":20,\"elementWidth\":100,\"elementHeight\":80,"
            + "\"videoViewWidth\":120,\"videoViewHeight\":90,\"visible\":true,\"opacity\":0.5,\"zIndex\":%d,"
            + "\"mirrored\":true,\"objectFit\":\"cover\",\"clip\":false,\"borderRadius\":0}";
    private PluginHost host;
    private String streamId;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        streamId = host.captureStream("{\"video\":true}").getString("id");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void show(int id, int zIndex) throws Exception {
        host.exec("AndroidRTCPlugin", "new_MediaStreamRenderer", "[" + id + "]");
        host.exec("AndroidRTCPlugin", "MediaStreamRenderer_render", "[" + id + ",\"" + streamId + "\"]");
        refresh(id, zIndex);
    }

    private void refresh(int id, int zIndex) throws Exception {
        host.exec("AndroidRTCPlugin", "MediaStreamRenderer_refresh", "[" + id + "," + String.format(LAYOUT, zIndex) + "]");
    }

    private List<SurfaceViewRenderer> views() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        List<SurfaceViewRenderer> views = new ArrayList<SurfaceViewRenderer>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SurfaceViewRenderer) {
                views.add((SurfaceViewRenderer) content.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * Frames are drawn off the test thread, so this polls up to 100 times, 50 ms apart, about 5
     * seconds, before asserting that at least one was rendered.
     */
    private static void awaitFrames(SurfaceViewRenderer view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getFramesRendered() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(view.getFramesRendered() > 0);
    }

    @Test
    public void renderThenRefreshShowsFramesAtTheScaledPlaceBeforeAndAfterTheFirstFrame() throws Exception {
        show(1, 0);
        assertEquals(1, views().size());
        SurfaceViewRenderer view = views().get(0);
        // The width is already 240 before any frame arrives: videoViewWidth 120 times density 2.
        assertEquals(240, view.getLayoutParams().width);
        awaitFrames(view);
        // Advancing the main looper's clock by a second also lets delayed main-thread work run, so
        // the checks below see the layout as it stands after the first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The margins 20 and 40 match elementLeft 10 and elementTop 20 times 2. The size 240 by
        // 180 matches videoViewWidth 120 and videoViewHeight 90 times 2.
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(240, params.width);
        assertEquals(180, params.height);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Opacity 0.5 shows up as the view's alpha, and mirrored true as a horizontal flip, scaleX
        // -1.
        assertEquals(0.5f, view.getAlpha(), 0.001f);
        assertEquals(-1f, view.getScaleX(), 0.001f);
    }

    @Test
    public void anotherZIndexRebuildsTheViewWhichKeepsReceivingFrames() throws Exception {
        show(1, 0);
        SurfaceViewRenderer first = views().get(0);
        // Only zIndex changes, from 0 to 2. Yet the single view is replaced by a different object,
        // with a Z of 2, which still receives frames.
        refresh(1, 2);
        assertEquals(1, views().size());
        SurfaceViewRenderer rebuilt = views().get(0);
        assertNotSame(first, rebuilt);
        assertEquals(2f, rebuilt.getZ(), 0.001f);
        awaitFrames(rebuilt);
    }

    @Test
    public void refreshMissingALayoutKeyAnswersAJsonException() throws Exception {
        host.exec("AndroidRTCPlugin", "new_MediaStreamRenderer", "[1]");
        // The JSONException thrown for the missing keys reaches PluginHost's handler, which
        // answers JSON_EXCEPTION rather than a plain error.
        assertEquals(PluginResult.Status.JSON_EXCEPTION,
                host.exec("AndroidRTCPlugin", "MediaStreamRenderer_refresh", "[1,{\"elementLeft\":10}]").get(0).getStatus());
    }

    @Test
    public void closeAndReleaseFactoryRemoveTheViews() throws Exception {
        show(1, 0);
        awaitFrames(views().get(0));
        show(2, 0);
        assertEquals(2, views().size());
        host.exec("AndroidRTCPlugin", "MediaStreamRenderer_close", "[1]");
        // Advancing the clock lets delayed main-thread work run too, not only what is due now,
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, views().size());
        // The remaining view is gone as soon as releaseFactory's exec returns, with no extra wait.
        host.exec("AndroidRTCPlugin", "releaseFactory", "[]");
        assertEquals(0, views().size());
    }
}
