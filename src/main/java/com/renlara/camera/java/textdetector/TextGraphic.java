/*
 * Draws text recognition results onto a GraphicOverlay canvas. The constructor stores the result
 * and two display flags, and sets up two white paints: a stroked one for boxes and a filled one
 * for labels. draw walks every block of the result. Depending on the grouping flag, it hands
 * either the whole block or each of its lines to drawText, which outlines the box and writes the
 * label above it.
 */
package com.renlara.camera.java.textdetector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.text.Text;
import com.renlara.camera.GraphicOverlay;
import com.renlara.camera.GraphicOverlay.Graphic;

/**
 * Draws recognized text on the overlay: each block's box and text, or each line's when the text
 * is not grouped in blocks, followed by the recognized language when asked.
 */
public class TextGraphic extends Graphic {

    /**
     * Pixel width of the box outline; drawText also uses it as the gap between the box top and the
     * label baseline.
     */
    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 40.0f;

    private final Text text;
    private final boolean shouldGroupTextInBlocks;
    private final boolean showLanguageTag;
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();

    /**
     * The paints are configured once here, so each redraw only reads them.
     */
    public TextGraphic(GraphicOverlay overlay, Text text, boolean shouldGroupTextInBlocks, boolean showLanguageTag) {
        super(overlay);
        this.text = text;
        this.shouldGroupTextInBlocks = shouldGroupTextInBlocks;
        this.showLanguageTag = showLanguageTag;
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(STROKE_WIDTH);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        for (Text.TextBlock block : text.getTextBlocks()) {
            // The flag is read per block but fixed at construction, so every block in one graphic
            // is drawn the same way.
            if (shouldGroupTextInBlocks) {
                drawText(canvas, block.getText(), block.getBoundingBox(), block.getRecognizedLanguage());
            } else {
                for (Text.Line line : block.getLines()) {
                    drawText(canvas, line.getText(), line.getBoundingBox(), line.getRecognizedLanguage());
                }
            }
        }
    }

    private void drawText(Canvas canvas, String value, Rect box, String language) {
        // The box is passed through the inherited translateRect before anything is drawn, so the
        // outline and the label share one rectangle.
        RectF rect = translateRect(box);
        canvas.drawRect(rect, boxPaint);
        // With the tag on, a line "12345" recognized as "en" is labelled "12345 (en)".
        String label = showLanguageTag ? value + " (" + language + ")" : value;
        // The baseline sits 4 pixels above the box top, so the label stands just over the outline:
        // a box with top 100 puts the text baseline at y 96.
        canvas.drawText(label, rect.left, rect.top - STROKE_WIDTH, textPaint);
    }
}
