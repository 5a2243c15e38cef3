// Replacement for the QR reader view (com.dlazaro66.qrcodereaderview, pre-2.0 API; the registry
// serves only 2.x, whose listener and camera access differ): a SurfaceView showing the camera
// preview that decodes each preview frame with zxing and reports the QR codes it reads.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    private OnQRCodeReadListener listener;
    private final CameraManager cameraManager = new CameraManager();
    private final QRCodeReader reader = new QRCodeReader();

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera camera = cameraManager.open();
        if (camera == null) {
            if (listener != null) {
                listener.cameraNotFound();
            }
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("QRCodeReaderView", "Can't show the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera camera = cameraManager.getCamera();
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraManager.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (listener == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview's default NV21 frames start with the luminance plane.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] resultPoints = result.getResultPoints();
            PointF[] points = new PointF[resultPoints.length];
            for (int i = 0; i < resultPoints.length; i++) {
                // The points stay in preview-frame pixels in this stub, unlike the library's view,
                // which maps them to the view's own coordinates before it calls onQRCodeRead.
                points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
            }
            listener.onQRCodeRead(result.getText(), points);
        } catch (NotFoundException e) {
            listener.QRCodeNotFoundOnCamImage();
        } catch (ReaderException e) {
            // A code was seen but could not be read; the next frame is tried.
        } finally {
            reader.reset();
        }
    }
}
