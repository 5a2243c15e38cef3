// Replacement for the QR reader view's camera holder (com.dlazaro66.qrcodereaderview, pre-2.0 API;
// the registry serves only 2.x, whose API differs): opens and releases the back camera for
// QRCodeReaderView and hands it out for the torch.
package com.dlazaro66.qrcodereaderview;

import android.hardware.Camera;

public class CameraManager {

    private Camera camera;

    /**
     * Null when the device has no camera or it cannot be opened.
     */
    Camera open() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                camera = null;
            }
        }
        return camera;
    }

    void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }
}
