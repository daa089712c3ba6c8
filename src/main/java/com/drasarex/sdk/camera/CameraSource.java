package com.drasarex.sdk.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.drasarex.sdk.core.HiarqCameraCalib;
import com.drasarex.sdk.core.ImageType;
import com.drasarex.sdk.listener.NewFrameListener;

import java.util.List;

/**
 * The camera: opened when the GL surface is created (UI thread), configured and started when it
 * changes (GL thread), stopped and closed when it is destroyed. Every preview frame (NV21) goes
 * to the NewFrameListener, on the thread the camera was opened from.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    /**
     * The preview goes to a SurfaceTexture that is never attached to GL: frames are read through
     * the preview callback, the texture name is only what the constructor asks for.
     */
    private static final int PREVIEW_TEXTURE_NAME = 10;

    /** preview buffers handed to the camera in turn */
    private static final int BUFFER_COUNT = 2;

    private static CameraSource instance;

    private Camera camera;
    private SurfaceTexture previewTexture;
    private boolean previewing;

    /** size asked for by setPreviewSize, applied on every startPreview */
    private int previewWidth;
    private int previewHeight;

    /** size the camera actually delivers */
    private int frameWidth;
    private int frameHeight;
    private int bufferSize;

    private HiarqCameraCalib calibInfo;
    private volatile NewFrameListener newFrameListener;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The volatile field is read once, so a listener set to null between the check and the
            // call does no harm.
            NewFrameListener listener = newFrameListener;
            if (listener != null && data != null) {
                listener.onNewFrame(data, frameWidth, frameHeight, ImageType.NV21);
            }
            // The listener is done with the buffer (it copies what it keeps), so it goes back to
            // the camera for a later frame.
            if (camera != null && data != null && data.length == bufferSize) {
                camera.addCallbackBuffer(data);
            }
        }
    };

    private CameraSource() {
    }

    public static synchronized CameraSource Instance() {
        if (instance == null) {
            instance = new CameraSource();
        }
        return instance;
    }

    /**
     * @param cameraId the android.hardware.Camera id
     * @return 0 when open; -1 no such camera, -2 the camera could not be opened (in use, or the
     * permission is missing)
     */
    public synchronized int openCamera(int cameraId) {
        // An open camera is kept even when another cameraId is asked for; closeCamera has to come
        // first to switch.
        if (camera != null) {
            return 0;
        }
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            Log.i(TAG, "openCamera: no camera " + cameraId + " of " + Camera.getNumberOfCameras());
            return -1;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or the permission is
            // missing.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.i(TAG, "openCamera: " + e);
            camera = null;
        }
        if (camera == null) {
            return -2;
        }
        Log.i(TAG, "openCamera: " + cameraId);
        return 0;
    }

    /**
     * @return the supported preview sizes, null while the camera is not open
     */
    public synchronized List<Camera.Size> getSupportsSizes() {
        if (camera == null) {
            return null;
        }
        try {
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            // An empty list is reported like a closed camera, as null.
            return sizes == null || sizes.isEmpty() ? null : sizes;
        } catch (RuntimeException e) {
            Log.i(TAG, "getSupportsSizes: " + e);
            return null;
        }
    }

    /**
     * Kept and applied on every startPreview, also to a camera opened again later.
     */
    public synchronized void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public synchronized void setCalibInfo(HiarqCameraCalib calibInfo) {
        this.calibInfo = calibInfo;
    }

    /**
     * @return the calibration of the preview size in use, null before setCalibInfo
     */
    public synchronized HiarqCameraCalib getCalibInfo() {
        return calibInfo;
    }

    /**
     * (Re)starts the preview with the kept size in NV21.
     *
     * @return 0 when previewing; -1 the camera is not open, -2 the camera refused
     */
    public synchronized int startPreview() {
        if (camera == null) {
            return -1;
        }
        try {
            // The preview is stopped first, so the new parameters are set on a camera that is not
            // previewing.
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            Camera.Parameters parameters = camera.getParameters();
            // With no size kept (0 or less), the camera keeps its current preview size.
            if (previewWidth > 0 && previewHeight > 0) {
                parameters.setPreviewSize(previewWidth, previewHeight);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // The size is read back because, with no size kept, the camera's own size is the one
            // in use.
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            // NV21 uses 12 bits a pixel. Example: 640x480 gives 640*480*12/8 = 460800 bytes.
            bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            if (previewTexture == null) {
                previewTexture = new SurfaceTexture(PREVIEW_TEXTURE_NAME);
            }
            // The camera needs a preview target before startPreview, even though frames are read
            // only through the callback.
            camera.setPreviewTexture(previewTexture);
            camera.setPreviewCallbackWithBuffer(previewCallback);
            // Two buffers let the camera fill one while the listener reads the other. New ones are
            // made on each start, sized for this frame, and old ones fail the length check.
            for (int i = 0; i < BUFFER_COUNT; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            camera.startPreview();
            previewing = true;
            Log.i(TAG, "startPreview: " + frameWidth + "x" + frameHeight);
            return 0;
        } catch (Exception e) {
            Log.i(TAG, "startPreview: " + e);
            return -2;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // The callback is cleared first, so no frame is delivered for a preview that is
            // stopping.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        }
        previewing = false;
    }

    public synchronized void closeCamera() {
        if (camera != null) {
            // The preview is stopped before the camera is released.
            stopPreview();
            camera.release();
            camera = null;
            Log.i(TAG, "closeCamera: ");
        }
        // The texture is released even when the camera was already closed.
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /**
     * @param listener null stops the delivery
     */
    public void setNewFrameListener(NewFrameListener listener) {
        newFrameListener = listener;
    }
}
