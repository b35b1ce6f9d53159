package com.renlara.camera.java.textdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Turns frames into upright bitmaps and saves them as JPEG files under card-scanner. */
public class BitmapUtils2 {

    private static final String TAG = "BitmapUtils2";

    private BitmapUtils2() {
    }

    /**
     * Returns the frame as a new upright ARGB bitmap (rotated by its rotation degrees), which the
     * caller may recycle. NV21 byte buffers, bitmaps and YUV_420_888 media images are supported;
     * anything else gives null.
     */
    public static Bitmap getBitmap(InputImage image) {
        Bitmap bitmap;
        if (image.getBitmapInternal() != null) {
            bitmap = image.getBitmapInternal().copy(Bitmap.Config.ARGB_8888, false);
        } else if (image.getByteBuffer() != null) {
            ByteBuffer buffer = image.getByteBuffer().duplicate();
            buffer.rewind();
            byte[] nv21 = new byte[buffer.remaining()];
            buffer.get(nv21);
            bitmap = nv21ToBitmap(nv21, image.getWidth(), image.getHeight());
        } else if (image.getMediaImage() != null) {
            Image mediaImage = image.getMediaImage();
            bitmap = nv21ToBitmap(
                    yuv420ToNv21(mediaImage), mediaImage.getWidth(), mediaImage.getHeight());
        } else {
            return null;
        }
        return rotate(bitmap, image.getRotationDegrees());
    }

    private static Bitmap rotate(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        Bitmap rotated = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** Converts NV21 (Y plane, then interleaved V and U at half resolution) to ARGB. */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int row = 0; row < height; row++) {
            int uvRow = frameSize + (row >> 1) * width;
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                int uvIndex = uvRow + (col & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                int r = clamp(y + ((91881 * v) >> 16));
                int g = clamp(y - ((22554 * u + 46802 * v) >> 16));
                int b = clamp(y + ((116130 * u) >> 16));
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /** Copies the three planes of a YUV_420_888 image into one NV21 array. */
    private static byte[] yuv420ToNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int frameSize = width * height;
        byte[] nv21 = new byte[frameSize + 2 * (width / 2) * (height / 2)];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, nv21, 0, 1);
        copyPlane(planes[2], width / 2, height / 2, nv21, frameSize, 2);
        copyPlane(planes[1], width / 2, height / 2, nv21, frameSize + 1, 2);
        return nv21;
    }

    private static void copyPlane(
            Image.Plane plane, int width, int height, byte[] out, int offset, int outStep) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int index = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[index] = buffer.get(row * rowStride + col * pixelStride);
                index += outStep;
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG into rootDir/card-scanner/image, or image_archive when archive
     * is set, making the folders. A null fileName is made from the current time, with a counter
     * when that file exists. Returns the file name (without folders), or null when writing failed.
     */
    public static String writeBitmapToFile(
            Context context, Bitmap bitmap, String fileName, boolean archive, File rootDir) {
        File dir = new File(rootDir, archive ? "card-scanner/image_archive" : "card-scanner/image");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create folder " + dir.getAbsolutePath());
        }
        if (fileName == null) {
            String base = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            fileName = base + ".jpg";
            for (int i = 1; new File(dir, fileName).exists(); i++) {
                fileName = base + "_" + i + ".jpg";
            }
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write image " + file.getAbsolutePath(), e);
            return null;
        }
        return fileName;
    }
}
