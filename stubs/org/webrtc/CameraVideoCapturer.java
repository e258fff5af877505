// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: a camera capturer. Started, it delivers frames of the asked size at the asked rate on its
// helper's thread until it is stopped.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    class CameraCapturer implements CameraVideoCapturer {
        final String deviceName;
        private SurfaceTextureHelper helper;
        private CapturerObserver observer;
        private ScheduledFuture<?> capture;

        CameraCapturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            this.helper = surfaceTextureHelper;
            this.observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(final int width, final int height, int framerate) {
            if (observer == null) {
                throw new IllegalStateException("Capturer not initialized");
            }
            observer.onCapturerStarted(true);
            capture = helper.executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    observer.onFrameCaptured(new VideoFrame(width, height));
                }
            }, 0, 1000000L / framerate, TimeUnit.MICROSECONDS);
        }

        @Override
        public synchronized void stopCapture() {
            if (capture != null) {
                capture.cancel(false);
                capture = null;
                observer.onCapturerStopped();
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    }
}
