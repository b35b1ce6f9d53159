// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface.
package com.google.mlkit.vision.text;

/** Options of a text recognizer; the stand-in recognizer reads none. */
public interface TextRecognizerOptionsInterface {
}
