// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition.
package com.google.mlkit.vision.text;

/** Entry point for text recognizers. */
public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
