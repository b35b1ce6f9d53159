package com.renlara.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that holds graphics for the detection results. The
 * graphics work in the coordinates of the image given by setImageSourceInfo and are scaled to the
 * view (filling it, centered, as the preview does).
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();

    private int imageWidth;
    private int imageHeight;
    private float scaleFactor = 1.0f;
    private float postScaleWidthOffset;
    private float postScaleHeightOffset;

    /** A graphic drawn on the overlay, in image coordinates mapped by the helpers below. */
    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /** Draws the graphic on the overlay's canvas. */
        public abstract void draw(Canvas canvas);

        /** Scales a length from image to view coordinates. */
        public float scale(float imagePixel) {
            return imagePixel * overlay.scaleFactor;
        }

        /** Maps an image x coordinate to the view. */
        public float translateX(float x) {
            return scale(x) - overlay.postScaleWidthOffset;
        }

        /** Maps an image y coordinate to the view. */
        public float translateY(float y) {
            return scale(y) - overlay.postScaleHeightOffset;
        }

        /** Maps a box in image coordinates to the view. */
        public RectF translateRect(Rect box) {
            return new RectF(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom));
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Removes all graphics. */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    /** Sets the size of the upright image the graphics refer to. */
    public void setImageSourceInfo(int imageWidth, int imageHeight) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
        postInvalidate();
    }

    private void updateTransformation() {
        if (getWidth() <= 0 || getHeight() <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            scaleFactor = 1.0f;
            postScaleWidthOffset = 0;
            postScaleHeightOffset = 0;
            return;
        }
        float viewAspectRatio = (float) getWidth() / getHeight();
        float imageAspectRatio = (float) imageWidth / imageHeight;
        postScaleWidthOffset = 0;
        postScaleHeightOffset = 0;
        if (viewAspectRatio > imageAspectRatio) {
            // The image is taller than the view: fit the width, crop top and bottom.
            scaleFactor = (float) getWidth() / imageWidth;
            postScaleHeightOffset = ((float) getWidth() / imageAspectRatio - getHeight()) / 2;
        } else {
            // The image is wider than the view: fit the height, crop left and right.
            scaleFactor = (float) getHeight() / imageHeight;
            postScaleWidthOffset = ((float) getHeight() * imageAspectRatio - getWidth()) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateTransformation();
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
