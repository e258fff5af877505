/*
 * Renders WebRTC video into native SurfaceViewRenderer views placed in a FrameLayout over the
 * Cordova web view, with one renderer per numeric id chosen by JavaScript. register wires four
 * plugin actions that look up renderers in a shared static map, using the id at index 0 of the
 * arguments. A refresh turns a JSON layout into the view's position, size and z-order on the main
 * thread. It builds the view on first use and rebuilds it when the z-index changes. render records
 * a stream id and hands this renderer to that RTCMediaStream, and close detaches it and then
 * removes and releases the view.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;

/**
 * MediaStreamRenderer的android实现
 *
 */
public class MediaStreamRenderer {

    private static final String TAG = AndroidRTCPlugin.getTag("MediaStreamRenderer");

    /**
     * Set by register to the second child of the decor view's first child. Every renderer adds its
     * view here, so register must run before any refresh or removeViews.
     */
    private static FrameLayout videoHolder;

    private static Map<Integer, MediaStreamRenderer> instances = new HashMap<Integer, MediaStreamRenderer>();

    private final int id;
    /**
     * All UI work of this instance is posted through this main-looper handler, which lets close
     * cancel pending work for this renderer alone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceViewRenderer surfaceViewRenderer;
    /**
     * The last layout given to refreshInternal, kept so the first-frame callback can apply it
     * again.
     */
    private JSONObject lastRefreshArg;
    /**
     * Read once in the constructor and used to turn layout CSS values into device pixels.
     */
    private float devicePixelRatio;
    /**
     * Null until the render action sets it; renderInternal and closeInternal look the stream up by
     * it.
     */
    private String streamId;

    /**
     * 在cordova plugin中注册MediaStreamRenderer相关的动作
     *
     * @param plugin 目标plugin对象
     */
    public static void register(AndroidRTCPlugin plugin) {
        View decorView = AndroidRTCPlugin.decorView;
        videoHolder = (FrameLayout) ((ViewGroup) ((ViewGroup) decorView).getChildAt(0)).getChildAt(1);

        plugin.registerAction("new_MediaStreamRenderer", new AndroidRTCPlugin.ActionHandler() {

            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                // Creation only fills the map; no view exists until the first refresh builds one.
                int id = getRendererId(data);
                MediaStreamRenderer renderer = new MediaStreamRenderer(id);
                instances.put(id, renderer);
            }
        });

        plugin.registerAction("MediaStreamRenderer_render", new AndroidRTCPlugin.ActionHandler() {

            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                int id = getRendererId(data);
                // Render, close and refresh expect new_MediaStreamRenderer to have run for this id
                // first; otherwise get returns null here.
                MediaStreamRenderer renderer = instances.get(id);
                renderer.render(data);
            }
        });

        plugin.registerAction("MediaStreamRenderer_close", new AndroidRTCPlugin.ActionHandler() {

            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                int id = getRendererId(data);
                MediaStreamRenderer renderer = instances.get(id);
                renderer.close();
                // The entry leaves the map at once, while the teardown started by close runs later
                // on other threads.
                instances.remove(id);
            }
        });

        plugin.registerAction("MediaStreamRenderer_refresh", new AndroidRTCPlugin.ActionHandler() {

            @Override
            public void handle(JSONArray data, CallbackContext callbackContext) throws JSONException {
                int id = getRendererId(data);
                MediaStreamRenderer renderer = instances.get(id);
                renderer.refresh(data);
            }
        });
    }

    /**
     * 清理界面中的所有SurfaceViewRenderer
     */
    public static void removeViews() {
        // Views are found by the class tag that buildUI sets, so only renderer surfaces are
        // collected. Collecting runs on the calling thread, and removal is posted to the main
        // thread.
        final List<View> toRemove = new ArrayList<View>();
        int childCount = videoHolder.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = videoHolder.getChildAt(i);
            Object aClass = view.getTag();
            if (MediaStreamRenderer.class.equals(aClass)) {
                toRemove.add(view);
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    for (View view : toRemove) {
                        videoHolder.removeView(view);
                        ((SurfaceViewRenderer) view).release();
                    }
                    // Clearing the owner's field makes its next refresh build a new view instead
                    // of reusing a released one, and makes getSink return null meanwhile.
                    for (MediaStreamRenderer renderer : instances.values()) {
                        if (toRemove.contains(renderer.surfaceViewRenderer)) {
                            renderer.surfaceViewRenderer = null;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        });
    }

    private static Integer getRendererId(JSONArray data) throws JSONException {
        return data.getInt(0);
    }

    MediaStreamRenderer(int id) {
        this.id = id;
        this.devicePixelRatio = Config.createDefault().getDevicePixelRatio();
    }

    /**
     * A delay of zero or less posts at once; both paths go through the instance handler so close
     * can cancel them.
     */
    private void runOnUiThread(Runnable runnable, long delay) {
        if (delay <= 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Returns the new view, also stored in surfaceViewRenderer, or null with the field cleared
     * when no factory exists or setup throws. Size and position are not set here; refreshInternal
     * applies them right after.
     */
    private SurfaceViewRenderer buildUI(final LayoutParams layoutParams) {
        try {
            RTCFactory factory = RTCFactory.get();
            if (factory == null) {
                surfaceViewRenderer = null;
                return null;
            }
            Config config = Config.createDefault();

            surfaceViewRenderer = new SurfaceViewRenderer(config.getApplicationContext());
            surfaceViewRenderer.setTag(MediaStreamRenderer.class);
            surfaceViewRenderer.init(factory.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {

                @Override
                public void onFirstFrameRendered() {
                    // 首帧渲染后延迟再刷新一次布局
                    try {
                        // Reapplies the last layout one second after the first frame, at the
                        // devicePixelRatio the constructor took. If no layout was stored yet,
                        // refreshInternal just logs and returns.
                        refreshInternal(lastRefreshArg, 1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

                }

            });
            surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            // A positive zIndex puts the surface in the media-overlay layer above ordinary
            // surfaces and turns on the hardware scaler. Zero or a negative zIndex keeps the
            // default layer.
            if (layoutParams.zIndex > 0d) {
                surfaceViewRenderer.setZOrderMediaOverlay(true);
                surfaceViewRenderer.setEnableHardwareScaler(true);
            } else {
                surfaceViewRenderer.setEnableHardwareScaler(false);
            }
            videoHolder.addView(surfaceViewRenderer);
        } catch (Exception e) {
            surfaceViewRenderer = null;
            Log.e(TAG, e.getMessage());
        }
        return surfaceViewRenderer;
    }

    private void refresh(JSONArray data) throws JSONException {
        JSONObject arg = data.getJSONObject(1);
        refreshInternal(arg, 0);
    }

    private boolean isSupportedRuntime() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private float getZ(View view) {
        if (isSupportedRuntime()) {
            return view.getZ();
        }
        return 0f;
    }

    private void setZ(View view, float value) {
        if (isSupportedRuntime()) {
            view.setZ(value);
        }
    }

    private void refreshInternal(JSONObject arg, long delay) throws JSONException {
        if (arg == null) {
            Log.e(TAG, "refresh with null argument");
            return;
        }

        lastRefreshArg = arg;

        // Parsed on the calling thread, so a missing layout key throws to the caller before
        // anything is posted; lastRefreshArg has already been replaced by then.
        final LayoutParams layoutParams = new LayoutParams(arg, devicePixelRatio);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The field is read when the runnable runs, so a view built or cleared by work
                // posted earlier is seen.
                SurfaceViewRenderer view = surfaceViewRenderer;
                if (view == null) {
                    view = buildUI(layoutParams);
                    if (view == null) {
                        return;
                    }
                    // Attaching the stream as soon as a view exists repeats any render that
                    // arrived before the first refresh, when getSink was still null.
                    renderInternal();
                }
                // A fresh view reads Z 0. A first refresh with zIndex 2 therefore builds a view
                // and then rebuilds it here, because |0 - 2| > 0.01; setZ then stores 2, so later
                // refreshes at 2 keep the view. Before Lollipop getZ is always 0 and setZ does
                // nothing, so every non-zero zIndex rebuilds on each refresh.
                float originZ = getZ(view);
                float targetZ = (float) layoutParams.zIndex;
                if (Math.abs(originZ - targetZ) > 0.01) {
                    // Z值变化时重建渲染对象并重新渲染
                    closeInternal();
                    videoHolder.removeView(view);
                    view.release();
                    view = buildUI(layoutParams);
                    if (view == null) {
                        return;
                    }
                    renderInternal();
                }

                // setLeft and setTop move the view now, and the margins from toFrameLayoutParams
                // keep that place through later layout passes. With a ratio of 2.5, elementLeft 10
                // gives 25 px.
                view.setLeft((int) layoutParams.elementLeft);
                view.setTop((int) layoutParams.elementTop);
                view.setLayoutParams(layoutParams.toFrameLayoutParams());
                view.setVisibility(layoutParams.visible ? View.VISIBLE : View.INVISIBLE);
                view.setMirror(layoutParams.mirrored);
                view.setAlpha((float) layoutParams.opacity);
                setZ(view, targetZ);
                view.invalidate();
                videoHolder.requestLayout();
                videoHolder.invalidate();
                videoHolder.bringToFront();
                AndroidRTCPlugin.getWebView().getView().bringToFront();
            }
        }, delay);
    }

    private void render(JSONArray data) throws JSONException {
        // Stored before posting, and used again by every rebuild in refreshInternal and by
        // closeInternal.
        streamId = data.getString(1);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                renderInternal();
            }
        }, 0);
    }

    private void renderInternal() {
        RTCMediaStream rtcMediaStream = RTCMediaStream.getInstance(streamId);
        if (rtcMediaStream != null) {
            rtcMediaStream.render(this);
        } else {
            Log.e(TAG, "render with no stream=" + streamId);
        }
    }

    /**
     * Stream detachment runs on the factory's executor, while view removal is posted separately to
     * the main thread. The two are not ordered against each other. With no factory, only the view
     * is removed. A refresh still waiting, such as the one after the first frame, is dropped.
     */
    void close() {
        handler.removeCallbacksAndMessages(null);
        RTCFactory factory = RTCFactory.get();
        if (factory != null) {
            factory.execute(new Runnable() {

                @Override
                public void run() {
                    closeInternal();
                }
            });
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (surfaceViewRenderer != null) {
                    videoHolder.removeView(surfaceViewRenderer);
                    surfaceViewRenderer.release();
                    surfaceViewRenderer = null;
                }
            }
        }, 0);
    }

    private void closeInternal() {
        RTCMediaStream rtcMediaStream = RTCMediaStream.getInstance(streamId);
        if (rtcMediaStream != null) {
            rtcMediaStream.closeRender(this);
        }
    }

    /**
     * The current view, or null before the first refresh builds one, after close, or after
     * removeViews has cleared it.
     */
    public VideoSink getSink() {
        return surfaceViewRenderer;
    }

    /**
     * Layout values from JavaScript, where every key is required and a missing one throws
     * JSONException. Positions, video size and borderRadius are multiplied by the device pixel
     * ratio, while elementWidth and elementHeight stay as given.
     */
    private static class LayoutParams {

        final double elementLeft;
        final double elementTop;
        final double elementWidth;
        final double elementHeight;
        final double videoViewWidth;
        final double videoViewHeight;
        final boolean visible;
        final double opacity;
        final double zIndex;
        final boolean mirrored;
        final String objectFit;
        final boolean clip;
        final double borderRadius;

        LayoutParams(JSONObject arg, float devicePixelRatio) throws JSONException {
            elementLeft = arg.getDouble("elementLeft") * devicePixelRatio;
            elementTop = arg.getDouble("elementTop") * devicePixelRatio;
            elementWidth = arg.getDouble("elementWidth");
            elementHeight = arg.getDouble("elementHeight");
            videoViewWidth = arg.getDouble("videoViewWidth") * devicePixelRatio;
            videoViewHeight = arg.getDouble("videoViewHeight") * devicePixelRatio;
            visible = arg.getBoolean("visible");
            opacity = arg.getDouble("opacity");
            zIndex = arg.getDouble("zIndex");
            mirrored = arg.getBoolean("mirrored");
            objectFit = arg.getString("objectFit");
            clip = arg.getBoolean("clip");
            borderRadius = arg.getDouble("borderRadius") * devicePixelRatio;
        }

        /**
         * Size comes from the video view dimensions and position from margins, each cut to an int
         * toward zero. For example, videoViewWidth 213.5 at a ratio of 1.5 gives 320.25, so 320
         * px.
         */
        FrameLayout.LayoutParams toFrameLayoutParams() {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) videoViewWidth,
                    (int) videoViewHeight
            );
            layoutParams.leftMargin = (int) elementLeft;
            layoutParams.topMargin = (int) elementTop;
            return layoutParams;
        }
    }
}
