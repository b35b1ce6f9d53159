/*
 * Drives the whole reading path with synthetic camera frames. It saves a configuration to the
 * Download folder and starts the camera screen through Host. It then feeds four NV21 frames of a
 * printed label and waits for the day's CSV. Finally it checks the header, the parsed row, the
 * saved image, the status line and the zoom.
 */
package com.renlara.camera.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renlara.camera.Config;
import com.renlara.camera.Host;
import com.renlara.camera.R;
import com.renlara.camera.java.textdetector.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Camera frames are read by OCR, counted, written to the day's CSV with a frame, and the zoom steps. */
@RunWith(RobolectricTestRunner.class)
public class CardReadingTest {

    @Test
    public void labelSeenByTheCameraIsWrittenToTodaysFile() throws Exception {
        Host.prepare();
        Config config = Config.getDefaultConfig();
        config.setWriteOnFrames(1);         // a write cycle every 4 frames
        config.setWriteOnMinOccurrence(2);
        config.setZoomPercentage(20);
        config.setZoomStepPercentage(30);
        // Saved before the screen starts, so the activity reads these values when it opens.
        Config.saveConfig(config, Host.downloads());
        LivePreviewActivity activity = Host.startLivePreview(null);
        // The file is named by today's date, e.g. 20261217.csv, so the test computes it the same
        // way.
        File csv = new File(Host.downloads(), "card-scanner/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");

        // Four frames complete one write cycle with writeOnFrames 1, and two occurrences meet the
        // minimum of 2.
        for (int i = 0; i < 4; i++) {
            Host.deliverFrame(activity, Host.label());
        }
        Host.waitFor(csv::exists);

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Timestamp Start,Timestamp End,Date Start,Date End,LabelKey,ActualValue,OccurrencesCount,Image", lines.get(0));
        String[] row = lines.get(1).split(",");
        assertEquals("LA-FA/D", row[4]);
        assertEquals("12345", row[5]);
        // Every one of the four frames read the label, so the count is 4.
        assertEquals("4", row[6]);
        assertTrue(FileUtils.getSavedImage(activity, false, row[7]).isFile());
        assertEquals("Read: 1 - Last: LA-FA/D:12345", ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());
        assertEquals(20, activity.getZoomValue());
        // Host gives the camera a max zoom of 50, so 20 percent becomes camera zoom 10; the 30
        // percent step has not changed it by this point.
        assertEquals(10, Host.camera(activity).getParameters().getZoom());
    }
}
