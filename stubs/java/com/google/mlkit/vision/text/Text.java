// Stand-in for ML Kit's com.google.mlkit.vision.text.Text (only the members this app uses).
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/** Recognized text: blocks of lines of elements (words), with boxes in upright coordinates. */
public class Text {
    private final String text;
    private final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    /** The block texts joined by "\n". */
    public String getText() {
        // Returns the constructor's string as it is; this stub does no joining, so whoever builds
        // a Text must pass the joined block texts.
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /** Text with its box, four corner points (clockwise from top left) and language tag. */
    abstract static class TextBase {
        private final String text;
        private final Rect boundingBox;
        private final Point[] cornerPoints;
        private final String recognizedLanguage;

        TextBase(String text, Rect boundingBox, Point[] cornerPoints, String recognizedLanguage) {
            this.text = text;
            this.boundingBox = boundingBox;
            this.cornerPoints = cornerPoints;
            this.recognizedLanguage = recognizedLanguage;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            return cornerPoints;
        }

        public String getRecognizedLanguage() {
            return recognizedLanguage;
        }
    }

    public static class TextBlock extends TextBase {
        private final List<Line> lines;

        public TextBlock(String text, Rect boundingBox, Point[] cornerPoints,
                         String recognizedLanguage, List<Line> lines) {
            super(text, boundingBox, cornerPoints, recognizedLanguage);
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line extends TextBase {
        private final List<Element> elements;

        public Line(String text, Rect boundingBox, Point[] cornerPoints,
                    String recognizedLanguage, List<Element> elements) {
            super(text, boundingBox, cornerPoints, recognizedLanguage);
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element extends TextBase {
        public Element(String text, Rect boundingBox, Point[] cornerPoints, String recognizedLanguage) {
            super(text, boundingBox, cornerPoints, recognizedLanguage);
        }
    }
}
