/*
 * Draws one detected object on the overlay: its bounding box as a green outline, with an "ID:"
 * label above it when the object has a tracking id.
 */
package com.renlara.camera.java.objectdetector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.objects.DetectedObject;
import com.renlara.camera.GraphicOverlay;
import com.renlara.camera.GraphicOverlay.Graphic;

/** Draws a detected object's box and its tracking id on the overlay. */
public class ObjectGraphic extends Graphic {

    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 40.0f;

    private final DetectedObject object;
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();

    public ObjectGraphic(GraphicOverlay overlay, DetectedObject object) {
        super(overlay);
        this.object = object;
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(STROKE_WIDTH);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        // The box is in the coordinates of the upright image given to setImageSourceInfo;
        // translateRect scales it and subtracts the crop offsets.
        RectF rect = translateRect(object.getBoundingBox());
        canvas.drawRect(rect, boxPaint);
        if (object.getTrackingId() != null) {
            // The text baseline sits one stroke width above the box's top edge, so the label rests
            // just over the outline.
            canvas.drawText("ID: " + object.getTrackingId(), rect.left, rect.top - STROKE_WIDTH, textPaint);
        }
    }
}
