// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetection.
package com.google.mlkit.vision.objects;

/** Entry point for object detectors. */
public final class ObjectDetection {
    private ObjectDetection() {
    }

    public static ObjectDetector getClient(ObjectDetectorOptionsBase options) {
        return new ObjectDetector();
    }
}
