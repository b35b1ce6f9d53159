// Stand-in for ML Kit's com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions.
package com.google.mlkit.vision.objects.defaults;

import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

/** Options of the default object detector. */
public class ObjectDetectorOptions extends ObjectDetectorOptionsBase {
    private final int detectorMode;
    private final boolean multipleObjects;
    private final boolean classification;

    /**
     * Nothing reads these settings in this stub: ObjectDetection.getClient ignores the options,
     * unlike ML Kit, where the mode and flags change detection.
     */
    private ObjectDetectorOptions(int detectorMode, boolean multipleObjects, boolean classification) {
        this.detectorMode = detectorMode;
        this.multipleObjects = multipleObjects;
        this.classification = classification;
    }

    public static class Builder {
        private int detectorMode = STREAM_MODE;
        private boolean multipleObjects;
        private boolean classification;

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public Builder enableMultipleObjects() {
            multipleObjects = true;
            return this;
        }

        public Builder enableClassification() {
            classification = true;
            return this;
        }

        public ObjectDetectorOptions build() {
            return new ObjectDetectorOptions(detectorMode, multipleObjects, classification);
        }
    }
}
