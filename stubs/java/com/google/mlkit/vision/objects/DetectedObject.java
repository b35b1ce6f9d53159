// Stand-in for ML Kit's com.google.mlkit.vision.objects.DetectedObject (only the members this app uses).
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

/** A detected object: its box in upright coordinates and its tracking id across frames. */
public class DetectedObject {
    private final Rect boundingBox;
    private final Integer trackingId;

    public DetectedObject(Rect boundingBox, Integer trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return trackingId;
    }
}
