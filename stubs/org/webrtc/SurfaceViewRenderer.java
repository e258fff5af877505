// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: a video view. A real SurfaceView and a sink: frames it takes after init and before
// release are counted as drawn, the first raises onFirstFrameRendered and a new size
// onFrameResolutionChanged. Mirroring flips the view horizontally.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType;
    private boolean enableHardwareScaler;
    private int framesRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (sharedContext == null) {
            throw new IllegalArgumentException("No EGL context");
        }
        this.rendererEvents = rendererEvents;
        framesRendered = 0;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        this.enableHardwareScaler = enabled;
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    public synchronized void release() {
        rendererEvents = null;
    }

    /**
     * The frames drawn since init.
     */
    public synchronized int getFramesRendered() {
        return framesRendered;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (this) {
            events = rendererEvents;
            if (events == null) {
                return;
            }
            first = framesRendered++ == 0;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
        }
        if (first) {
            events.onFirstFrameRendered();
        }
        if (resized) {
            events.onFrameResolutionChanged(frameWidth, frameHeight, 0);
        }
    }
}
