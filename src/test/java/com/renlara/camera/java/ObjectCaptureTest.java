/*
 * Drives LivePreviewActivity with white frames holding dark squares and counts the files in the
 * image archive folder to see which frames get archived. The first frame should be archived. So
 * should a frame that has one more object after three unchanged frames. A further change that
 * comes straight after it should not be.
 */
package com.renlara.camera.java;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renlara.camera.Config;
import com.renlara.camera.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** A frame is archived at start and when a new object appears after a stable scene. */
@RunWith(RobolectricTestRunner.class)
public class ObjectCaptureTest {

    @Test
    public void newObjectAfterStableFramesIsArchivedAndAnEarlyChangeIsNot() {
        Host.prepare();
        Config config = Config.getDefaultConfig();
        // With 3, the scene must stay the same for three frames before a new object counts, and
        // the frame sequence below is built around that number.
        config.setWriteArchiveOnFrames(3);
        Config.saveConfig(config, Host.downloads());
        LivePreviewActivity activity = Host.startLivePreview(null);
        File archive = new File(Host.downloads(), "card-scanner/image_archive");

        Host.deliverFrame(activity, shapes(1));
        // The very first frame is expected to be archived on its own.
        Host.waitFor(() -> count(archive) == 1);
        Host.deliverFrame(activity, shapes(1));
        Host.deliverFrame(activity, shapes(1));
        Host.deliverFrame(activity, shapes(2));  // a new object after 3 stable frames
        Host.waitFor(() -> count(archive) == 2);
        Host.deliverFrame(activity, shapes(3));  // another one at once: too early
        Host.deliverFrame(activity, shapes(3));
        // Six frames are delivered, so six image.close() log lines mean every frame has been
        // handled. The count below is therefore final, not a value read before a late archive
        // could appear.
        Host.waitFor(() -> ShadowLog.getLogsForTag("ObjectDetectorProcessor").stream()
                .filter(log -> log.msg.startsWith("image.close()")).count() == 6);

        assertEquals(2, count(archive));
    }

    /** A white frame with the given number of dark squares side by side. */
    private static Bitmap shapes(int count) {
        // Squares are 100 px wide on a 180 px pitch. With count 3 they span x 60–160, 240–340 and
        // 420–520, all inside the 640 px width, and y 180–280.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        for (int i = 0; i < count; i++) {
            canvas.drawRect(60 + i * 180, 180, 160 + i * 180, 280, paint);
        }
        return picture;
    }

    private static int count(File folder) {
        String[] names = folder.list();
        // folder.list() gives null while the folder does not exist yet, which counts as zero
        // files.
        return names == null ? 0 : names.length;
    }
}
