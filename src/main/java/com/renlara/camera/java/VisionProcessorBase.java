package com.renlara.camera.java;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.renlara.camera.FrameMetadata;
import com.renlara.camera.GraphicOverlay;
import com.renlara.camera.VisionImageProcessor;

import java.nio.ByteBuffer;

/**
 * Base of the frame processors: turns each frame into an InputImage, runs the detector on it and
 * reports the outcome to onSuccess or onFailure, then to onComplete.
 *
 * @param <T> the detector's result type
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    private static final String TAG = "VisionProcessorBase";

    private final Context context;
    private final boolean drawResults;
    private boolean isShutdown;

    /**
     * @param showStats kept for the callers; no frame statistics are drawn
     * @param drawResults whether results are drawn on the overlay
     */
    protected VisionProcessorBase(Context context, boolean showStats, boolean drawResults) {
        this.context = context;
        this.drawResults = drawResults;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        InputImage image = InputImage.fromByteBuffer(
                data,
                frameMetadata.getWidth(),
                frameMetadata.getHeight(),
                frameMetadata.getRotation(),
                InputImage.IMAGE_FORMAT_NV21);
        requestDetectInImage(image, graphicOverlay, frameMetadata);
    }

    @Override
    public void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        requestDetectInImage(InputImage.fromBitmap(bitmap, 0), graphicOverlay, null);
    }

    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        if (isShutdown) {
            image.close();
            return;
        }
        InputImage inputImage = InputImage.fromMediaImage(
                image.getImage(), image.getImageInfo().getRotationDegrees());
        Task<T> task = requestDetectInImage(inputImage, graphicOverlay, null);
        if (task == null) {
            image.close();
        } else {
            task.addOnCompleteListener(result -> image.close());
        }
    }

    /** Runs the detector unless stopped; returns its task, or null when nothing was started. */
    private Task<T> requestDetectInImage(
            InputImage image, GraphicOverlay graphicOverlay, FrameMetadata frameMetadata) {
        if (isShutdown) {
            return null;
        }
        Task<T> task = detectInImage(image);
        task.addOnSuccessListener(results -> {
            GraphicOverlay overlay = null;
            if (drawResults && graphicOverlay != null) {
                graphicOverlay.clear();
                overlay = graphicOverlay;
            }
            onSuccess(results, overlay, image, frameMetadata);
            if (overlay != null) {
                overlay.postInvalidate();
            }
        });
        task.addOnFailureListener(e -> {
            Log.d(TAG, "Failed to process. Error: " + e.getLocalizedMessage());
            onFailure(e);
        });
        task.addOnCompleteListener(result -> onComplete(result, image));
        return task;
    }

    /** Marks the processor shut down, so no further frames are processed. */
    @Override
    public void stop() {
        isShutdown = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract Task<T> detectInImage(MlImage image);

    protected abstract void onSuccess(
            T results, GraphicOverlay graphicOverlay, InputImage image, FrameMetadata frameMetadata);

    protected abstract void onFailure(Exception e);

    protected abstract void onComplete(Task<T> task, InputImage image);
}
