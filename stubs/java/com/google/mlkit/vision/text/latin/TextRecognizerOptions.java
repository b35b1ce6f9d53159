// Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions (Latin script).
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Options of the Latin-script recognizer. */
public class TextRecognizerOptions implements TextRecognizerOptionsInterface {

    private TextRecognizerOptions() {
    }

    public static class Builder {
        public TextRecognizerOptions build() {
            return new TextRecognizerOptions();
        }
    }
}
