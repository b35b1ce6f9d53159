// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (only the members this app uses).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/** A camera frame or bitmap handed to a detector, with the rotation that makes it upright. */
public class InputImage {
    public static final int IMAGE_FORMAT_BITMAP = -1;
    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int IMAGE_FORMAT_YV12 = 842094169;
    public static final int IMAGE_FORMAT_YUV_420_888 = 35;

    private final ByteBuffer byteBuffer;
    private final Bitmap bitmap;
    private final Image mediaImage;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(ByteBuffer byteBuffer, Bitmap bitmap, Image mediaImage,
                       int width, int height, int rotationDegrees, int format) {
        this.byteBuffer = byteBuffer;
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /** NV21 or YV12 data; width and height are those of the frame before rotation. */
    public static InputImage fromByteBuffer(
            ByteBuffer data, int width, int height, int rotationDegrees, int format) {
        // This stub stores any format and rotation as given. ML Kit's fromByteBuffer accepts only
        // NV21 and YV12 and throws IllegalArgumentException for other formats.
        return new InputImage(data, null, null, width, height, rotationDegrees, format);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(null, bitmap, null, bitmap.getWidth(), bitmap.getHeight(),
                rotationDegrees, IMAGE_FORMAT_BITMAP);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(null, null, image, image.getWidth(), image.getHeight(),
                rotationDegrees, image.getFormat());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public Image getMediaImage() {
        return mediaImage;
    }
}
