// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetectorOptionsBase.
package com.google.mlkit.vision.objects;

/** Options shared by object detectors; the stand-in detector reads none. */
public abstract class ObjectDetectorOptionsBase {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    protected ObjectDetectorOptionsBase() {
    }
}
