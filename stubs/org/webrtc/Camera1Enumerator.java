// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the cameras that android.hardware.Camera reports, named by their index.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        int index = Integer.parseInt(deviceName);
        return index >= 0 && index < Camera.getNumberOfCameras() ? new CameraVideoCapturer.CameraCapturer(deviceName) : null;
    }
}
