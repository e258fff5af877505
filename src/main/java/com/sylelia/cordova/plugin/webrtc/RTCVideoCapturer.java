/*
 * Builds a WebRTC camera capturer according to a Config that selects the Camera2 API and texture
 * capture. Camera2 is used only when the device supports it and the config asks for it, and in
 * that case texture capture must be on. Otherwise Camera1 is used, with texture capture as
 * configured. Front-facing cameras are tried first, then the rest, and every failure is logged and
 * yields null.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.util.Log;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;

public class RTCVideoCapturer {

    private static final String TAG = AndroidRTCPlugin.getTag("VideoCapturer");

    private final Config config;

    public RTCVideoCapturer(Config config) {
        this.config = config;
    }

    public VideoCapturer create() {
        return createVideoCapturer();
    }

    /**
     * Returns null in two cases: Camera2 is selected without texture capture, or no camera
     * produced a capturer.
     */
    VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        if (useCamera2()) {
            if (!captureToTexture()) {
                reportError("Camera2 only supports capturing to texture. Either disable Camera2 or enable capturing to texture in the options.");
                return null;
            }
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(config.getApplicationContext()));
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            reportError("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * The enumerator that createVideoCapturer picks, for listing the cameras.
     */
    CameraEnumerator createEnumerator() {
        if (useCamera2()) {
            return new Camera2Enumerator(config.getApplicationContext());
        }
        return new Camera1Enumerator(captureToTexture());
    }

    /**
     * Both conditions must hold. Without device support, the config flag alone falls back to
     * Camera1.
     */
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(config.getApplicationContext()) && config.camera2();
    }

    private boolean captureToTexture() {
        return config.isCaptureToTexture();
    }

    /**
     * Two passes over the device names, front-facing first. The first device whose capturer is
     * non-null wins, and no events handler is given. For devices [back, front] the front one is
     * returned; an empty list returns null.
     */
    VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    private void reportError(String msg) {
        Log.e(TAG, msg);
    }
}
