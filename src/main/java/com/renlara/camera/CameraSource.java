package com.renlara.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.mlkit.common.MlKitException;
import com.renlara.camera.java.textdetector.FileUtils;
import com.renlara.camera.preference.PreferenceUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the back camera through the legacy android.hardware.Camera API and hands each preview frame
 * (NV21) to the frame processors. Also keeps the camera zoom, as a percentage of its maximum.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    private static final int REQUESTED_PREVIEW_WIDTH = 640;
    private static final int REQUESTED_PREVIEW_HEIGHT = 480;
    private static final int CALLBACK_BUFFER_COUNT = 4;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private final Config config;

    private Camera camera;
    private Size previewSize;
    /** Clockwise rotation that makes the frames upright. */
    private int rotationDegrees;

    private List<VisionImageProcessor> processors = new ArrayList<>();

    /** Zoom as a percentage (0..100) of the camera's maximum zoom. */
    private int zoomPercent;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.graphicOverlay = overlay;
        this.config = Config.loadConfig(FileUtils.getAppDataPath(activity));
        this.zoomPercent = PreferenceUtils.getZoom(activity);
    }

    /** Replaces the processors that receive the frames; the replaced ones are stopped. */
    public synchronized void setMachineLearningFrameProcessorList(List<VisionImageProcessor> processorList) {
        for (VisionImageProcessor processor : processors) {
            if (!processorList.contains(processor)) {
                processor.stop();
            }
        }
        processors = new ArrayList<>(processorList);
    }

    /** Opens the camera and starts the preview on the given surface. */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = createCamera();
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
        return this;
    }

    /** Stops the preview and releases the camera. */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
        try {
            camera.setPreviewDisplay(null);
        } catch (IOException e) {
            Log.e(TAG, "Failed to clear camera preview", e);
        }
        camera.release();
        camera = null;
    }

    /** Stops the processors and the camera. */
    public synchronized void release() {
        for (VisionImageProcessor processor : processors) {
            processor.stop();
        }
        stop();
    }

    /** The preview (frame) size as the camera gives it, or null before the camera is open. */
    public Size getPreviewSize() {
        return previewSize;
    }

    /** Clockwise rotation in degrees that makes the frames upright. */
    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getZoomValue() {
        return zoomPercent;
    }

    /**
     * Sets the zoom as a percentage of the camera's maximum, applying it when the camera is open,
     * and saves it in the preferences when asked.
     */
    public synchronized void setZoomValue(int percent, boolean savePref) {
        zoomPercent = percent;
        applyZoom();
        if (savePref) {
            PreferenceUtils.saveString(activity, R.string.pref_key_zoom, String.valueOf(percent));
        }
    }

    /**
     * Moves to the next zoom level of config.json (zoomPercentage + i * zoomStepPercentage for i
     * below zoomSteps), back to the first after the last. The preference is not saved.
     */
    public synchronized void setZoomNext() {
        int steps = config.getZoomSteps();
        if (steps <= 0) {
            return;
        }
        int next = 0;
        for (int i = 0; i < steps; i++) {
            if (zoomLevel(i) == zoomPercent) {
                next = (i + 1) % steps;
                break;
            }
        }
        setZoomValue(zoomLevel(next), false);
    }

    private int zoomLevel(int step) {
        return config.getZoomPercentage() + step * config.getZoomStepPercentage();
    }

    private void applyZoom() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            Log.d(TAG, "Zoom is not supported");
            return;
        }
        parameters.setZoom(zoomPercent * parameters.getMaxZoom() / 100);
        camera.setParameters(parameters);
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find the back camera.");
        }
        Camera newCamera = Camera.open(cameraId);

        Camera.Parameters parameters = newCamera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        previewSize = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        rotationDegrees = computeRotation(cameraInfo);
        newCamera.setDisplayOrientation(rotationDegrees);
        newCamera.setParameters(parameters);

        camera = newCamera;
        applyZoom();

        newCamera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++) {
            newCamera.addCallbackBuffer(new byte[bufferSize]);
        }
        return newCamera;
    }

    /** The supported size nearest to 640x480, or the camera's current size. */
    private static Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = parameters.getPreviewSize();
        if (sizes == null) {
            return best;
        }
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - REQUESTED_PREVIEW_WIDTH)
                    + Math.abs(size.height - REQUESTED_PREVIEW_HEIGHT);
            if (diff < minDiff) {
                best = size;
                minDiff = diff;
            }
        }
        return best;
    }

    /**
     * The usual legacy rotation of a back camera frame, from the sensor orientation and the display
     * rotation.
     */
    private int computeRotation(CameraInfo cameraInfo) {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /** Hands each frame to the processors, then gives the buffer back to the camera. */
    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera frameCamera) {
            List<VisionImageProcessor> current;
            Size size;
            int rotation;
            synchronized (CameraSource.this) {
                current = processors;
                size = previewSize;
                rotation = rotationDegrees;
            }
            FrameMetadata metadata = new FrameMetadata.Builder()
                    .setWidth(size.getWidth())
                    .setHeight(size.getHeight())
                    .setRotation(rotation)
                    .build();
            for (VisionImageProcessor processor : current) {
                try {
                    processor.processByteBuffer(ByteBuffer.wrap(data.clone()), metadata, graphicOverlay);
                } catch (MlKitException e) {
                    Log.e(TAG, "Failed to process the frame", e);
                }
            }
            frameCamera.addCallbackBuffer(data);
        }
    }
}
