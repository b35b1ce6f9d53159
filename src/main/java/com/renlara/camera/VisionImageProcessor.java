package com.renlara.camera;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

/**
 * An interface to process the images captured by CameraX live preview or pre-captured images
 * selected from the gallery using ML Kit.
 */
public interface VisionImageProcessor {

    /**
     * Processes ImageProxy images captured from CameraX live preview.
     */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    /**
     * Processes entire Bitmap images.
     */
    void processBitmap(Bitmap data, GraphicOverlay graphicOverlay);

    /**
     * Processes ByteBuffer images.
     */
    void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws MlKitException;

    /**
     * Stops the underlying machine learning model and release resources.
     */
    void stop();
}
