// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the cameras that Android's CameraManager reports.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Camera2 serves when no camera is of the legacy hardware level.
     */
    public static boolean isSupported(Context context) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        for (String deviceName : enumerator.getDeviceNames()) {
            // A camera that cannot be read makes this throw IllegalArgumentException, unlike
            // WebRTC, whose isSupported catches the error and returns false.
            Integer level = enumerator.characteristics(deviceName).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Integer facing = characteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // An unknown name gives null here, unlike WebRTC, whose capturer constructor throws
        // IllegalArgumentException for it.
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraVideoCapturer.CameraCapturer(deviceName) : null;
    }

    private CameraCharacteristics characteristics(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName);
        } catch (CameraAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
