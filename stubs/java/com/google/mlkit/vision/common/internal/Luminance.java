// Stand-in helper with no ML Kit counterpart: the upright luminance (grey levels) of an
// InputImage, shared by the text recognizer and object detector stand-ins.
package com.google.mlkit.vision.common.internal;

import android.media.Image;

import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

/** One byte of luminance per pixel, row by row, already rotated so the content is upright. */
public final class Luminance {
    public final byte[] pixels;
    public final int width;
    public final int height;

    private Luminance(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the luminance of the image: the first width*height bytes of a byte buffer
     * (NV21/YV12), the pixels of a bitmap, or plane 0 of a media image. The copy is then rotated
     * clockwise by the image's rotation degrees (0, 90, 180 or 270).
     */
    public static Luminance of(InputImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] y = new byte[w * h];
        if (image.getByteBuffer() != null) {
            ByteBuffer data = image.getByteBuffer().duplicate();
            data.rewind();
            data.get(y);
        } else if (image.getBitmapInternal() != null) {
            int[] argb = new int[w * h];
            image.getBitmapInternal().getPixels(argb, 0, w, 0, 0, w, h);
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                y[i] = (byte) ((77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8);
            }
        } else {
            Image.Plane plane = image.getMediaImage().getPlanes()[0];
            ByteBuffer data = plane.getBuffer();
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    y[r * w + c] = data.get(r * plane.getRowStride() + c * plane.getPixelStride());
                }
            }
        }
        return rotate(y, w, h, image.getRotationDegrees());
    }

    private static Luminance rotate(byte[] src, int w, int h, int degrees) {
        if (degrees != 90 && degrees != 180 && degrees != 270) {
            return new Luminance(src, w, h);
        }
        byte[] out = new byte[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte v = src[y * w + x];
                if (degrees == 90) {
                    out[x * h + (h - 1 - y)] = v;
                } else if (degrees == 180) {
                    out[(h - 1 - y) * w + (w - 1 - x)] = v;
                } else {
                    out[(w - 1 - x) * h + y] = v;
                }
            }
        }
        return degrees == 180 ? new Luminance(out, w, h) : new Luminance(out, h, w);
    }
}
