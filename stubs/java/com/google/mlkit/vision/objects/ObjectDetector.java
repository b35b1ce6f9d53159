// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetector: a plain detector of dark
// regions in the frame's luminance, not ML Kit's model.
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.BitmapExtractor;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.Luminance;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each connected region (4-connectivity) of dark pixels, luminance below DARK, of at least
 * MIN_PIXELS pixels is an object. A region keeps the tracking id of a previous frame's object
 * whose box it overlaps, else it gets a new id.
 */
public class ObjectDetector implements Closeable {
    private static final int DARK = 100;
    private static final int MIN_PIXELS = 50;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "object-detector");
        thread.setDaemon(true);
        return thread;
    });
    private List<DetectedObject> previous = new ArrayList<>();
    private int nextId = 0;

    ObjectDetector() {
    }

    /** The luminance is copied at once, so the caller may reuse its frame buffer. */
    public Task<List<DetectedObject>> process(InputImage image) {
        if (executor.isShutdown()) {
            return Tasks.forException(new MlKitException("Detector closed", MlKitException.UNAVAILABLE));
        }
        Luminance luminance = Luminance.of(image);
        return Tasks.call(executor, () -> detect(luminance));
    }

    /** Only bitmap-backed images are supported. */
    public Task<List<DetectedObject>> process(MlImage image) {
        try {
            return process(InputImage.fromBitmap(BitmapExtractor.extract(image), image.getRotation()));
        } catch (IllegalArgumentException e) {
            return Tasks.forException(new MlKitException(e.getMessage(), MlKitException.INVALID_ARGUMENT));
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    private List<DetectedObject> detect(Luminance lum) {
        int w = lum.width;
        int h = lum.height;
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        List<DetectedObject> found = new ArrayList<>();
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || (lum.pixels[start] & 0xff) >= DARK) {
                continue;
            }
            seen[start] = true;
            stack[0] = start;
            int size = 1;
            int count = 0;
            Rect box = new Rect(start % w, start / w, start % w + 1, start / w + 1);
            while (size > 0) {
                int p = stack[--size];
                int x = p % w;
                int y = p / w;
                count++;
                box.union(x, y);
                box.union(x + 1, y + 1);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && (lum.pixels[q] & 0xff) < DARK) {
                        seen[q] = true;
                        stack[size++] = q;
                    }
                }
            }
            if (count >= MIN_PIXELS) {
                found.add(new DetectedObject(box, trackingIdFor(box)));
            }
        }
        previous = found;
        return found;
    }

    private int trackingIdFor(Rect box) {
        for (DetectedObject object : previous) {
            if (Rect.intersects(object.getBoundingBox(), box)) {
                return object.getTrackingId();
            }
        }
        return nextId++;
    }
}
