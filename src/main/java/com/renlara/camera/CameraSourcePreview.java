/*
 * Hosts a SurfaceView child and opens a CameraSource on its holder once two flags agree:
 * startRequested, set by start(), and surfaceAvailable, set by the surface callback. Whichever of
 * the two comes second calls startIfReady to do the work. After the camera starts, the overlay is
 * told the size of the upright frame and cleared. stop() only stops the camera source, while a
 * destroyed surface just clears its flag.
 */
package com.renlara.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview in a SurfaceView child. The camera starts once both start() was called
 * and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start() and cleared only after a successful start, so a surface that is later
     * recreated does not reopen the camera unless start() is called again.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /** Starts the camera on the preview surface now, or as soon as the surface is created. */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Can run on the caller's thread or inside surfaceCreated.
     */
    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        // If this throws, startRequested stays true, so the next surfaceCreated tries again.
        cameraSource.start(surfaceView.getHolder());
        if (overlay != null) {
            // The preview size is set when CameraSource opens the camera, so it can be read here
            // after start().
            Size size = cameraSource.getPreviewSize();
            int rotation = cameraSource.getRotationDegrees();
            // The overlay works on the upright frame, so a quarter turn swaps the sides.
            if (rotation == 90 || rotation == 270) {
                // A 640x480 frame turned 90 degrees gives the overlay 480x640.
                overlay.setImageSourceInfo(size.getHeight(), size.getWidth());
            } else {
                overlay.setImageSourceInfo(size.getWidth(), size.getHeight());
            }
            overlay.clear();
        }
        startRequested = false;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The camera keeps running here; only a later start needs the surface again.
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child, including the surface view, fills this whole view, so the preview and
            // any overlay child line up.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
