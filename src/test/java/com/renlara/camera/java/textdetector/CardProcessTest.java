/*
 * Feeds hand-built Text results straight into CardProcess and reads back the day's CSV under
 * Downloads. It checks how keywords and numbers are paired, counted, filtered and written, that an
 * existing file for today is loaded again on start, that a write into a moved working folder fails
 * and leaves nothing behind, and that the storage probe leaves no file open. The test class is
 * itself the CardProcessListener: it records the loaded row count, the number of write cycles and
 * the last row sent to the database callback, and the assertions use these.
 */
package com.renlara.camera.java.textdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.renlara.camera.Config;
import com.renlara.camera.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules of card reading: pairing, fuzzy keywords, lone numbers, minimum reads, daily file. */
@RunWith(RobolectricTestRunner.class)
public class CardProcessTest implements CardProcessListener {
    /**
     * One small blank frame is passed to every call; the results depend only on the Text given.
     */
    private final InputImage frame = InputImage.fromBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 0);
    /**
     * Stays -1 until fileLoaded runs, so 0 proves the callback ran for a day with no rows yet.
     */
    private int loadedRows = -1;
    private int writeCycles = 0;
    private List<String> savedRow;

    @Before
    public void setUp() {
        Host.prepare();
        Config config = Config.getDefaultConfig();
        config.setWriteOnFrames(1);         // a write cycle every 4 frames
        // A pair must be read at least three times to be written.
        config.setWriteOnMinOccurrence(3);
        Config.saveConfig(config, Host.downloads());
    }

    @Test
    public void pairsKeywordAndNumberKeepsLoneNumbersAndDropsRareOrUnlabelledReads() throws Exception {
        CardProcess process = new CardProcess(this, RuntimeEnvironment.getApplication());
        // With no file for today yet, the constructor must still report zero loaded rows.
        assertEquals(0, loadedRows);
        for (int i = 0; i < 4; i++) {
            List<Text.TextBlock> blocks = new ArrayList<>(Arrays.asList(
                    block("LA-FA/0", 10, 10), block("12345", 10, 40),   // fuzzy keyword above its number
                    block("67890", 400, 400),                           // a number alone
                    block("HELLO", 600, 10), block("55555", 600, 40))); // a number next to other text
            if (i < 2) {
                blocks.add(block("LA-FA/D", 300, 200));                 // read twice only: below the minimum
                blocks.add(block("11111", 300, 230));
            }
            process.process(text(blocks), frame);
        }

        // Four frames with setWriteOnFrames(1) must give exactly one writeLabelFinished call.
        assertEquals(1, writeCycles);
        List<List<String>> rows = csvRows();
        assertEquals(Arrays.asList("Timestamp Start", "Timestamp End", "Date Start", "Date End", "LabelKey",
                "ActualValue", "OccurrencesCount", "Image"), rows.get(0));
        // The header plus two rows: 12345 under LA-FA/0, and 67890 alone. 55555 sits beside HELLO,
        // which is no keyword, and the LA-FA/D pair was read only twice, so neither of them is
        // written.
        assertEquals(3, rows.size());
        List<String> keywordRow = find(rows, "12345");
        // Columns 4 to 6 are LabelKey, ActualValue and OccurrencesCount. The fuzzy LA-FA/0 is
        // stored as LA-FA/D, and 4 is one read per frame.
        assertEquals(Arrays.asList("LA-FA/D", "12345", "4"), keywordRow.subList(4, 7));
        // The Image column holds a name that FileUtils.getSavedImage must resolve to an existing
        // file.
        assertTrue(FileUtils.getSavedImage(RuntimeEnvironment.getApplication(), false, keywordRow.get(7)).isFile());
        // A lone number is kept with an empty LabelKey.
        assertEquals(Arrays.asList("", "67890", "4"), find(rows, "67890").subList(4, 7));
        // The database callback gets the full eight-column row.
        assertEquals(8, savedRow.size());
    }

    @Test
    public void todaysFileIsLoadedAtStartAndCountsAddUp() throws Exception {
        CardProcess first = new CardProcess(this, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            first.process(text(Arrays.asList(block("LA-FA/D", 10, 10), block("12345", 10, 40))), frame);
        }

        // A second instance on the same day, as after a restart, must load the one row the first
        // instance wrote.
        CardProcess restarted = new CardProcess(this, RuntimeEnvironment.getApplication());
        assertEquals(1, loadedRows);
        for (int i = 0; i < 4; i++) {
            restarted.process(text(Arrays.asList(block("LA-FA/D", 10, 10), block("12345", 10, 40))), frame);
        }

        List<List<String>> rows = csvRows();
        assertEquals(2, rows.size());
        // There is still one data row: the four new reads are added to the four loaded ones,
        // giving 8, instead of forming a second row.
        assertEquals("8", rows.get(1).get(6));
    }

    @Test
    public void writeIntoAMissingWorkingFolderFailsAndLeavesNothingBesideIt() throws Exception {
        CardProcess process = new CardProcess(this, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            // Three reads meet the minimum of three, so the write has a row to put out.
            process.addTmpValidValues("LA-FA/D", "12345", frame);
        }
        // Moving card-scanner to the parent of Downloads leaves Downloads empty, and the failed
        // write must not create the folder or any file there again.
        assertTrue(new File(Host.downloads(), "card-scanner").renameTo(new File(Host.downloads().getParentFile(), "moved")));

        assertFalse(process.tryWriteLabels2());
        assertEquals(0, Host.downloads().list().length);
    }

    @Test
    public void removableVolumeProbeLeavesNoFileOpen() throws Exception {
        List<String> volumes = FileUtils.getAllStorages2(RuntimeEnvironment.getApplication());

        // Under Robolectric exactly one volume is expected, and nothing under it may stay open
        // after the probe.
        assertEquals(1, volumes.size());
        assertEquals(0, Host.openFilesUnder(new File(volumes.get(0))));
    }

    private static Text.TextBlock block(String text, int left, int top) {
        // Every block is a 100×20 box at (left, top). A keyword at top 10 therefore ends at y 30,
        // and its number at top 40 starts 10 px below it.
        Rect box = new Rect(left, top, left + 100, top + 20);
        Point[] corners = {new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        // Each block holds one line with the same text and no elements.
        Text.Line line = new Text.Line(text, box, corners, "und", Collections.emptyList());
        return new Text.TextBlock(text, box, corners, "und", Collections.singletonList(line));
    }

    private static Text text(List<Text.TextBlock> blocks) {
        StringBuilder all = new StringBuilder();
        for (Text.TextBlock block : blocks) {
            // Block texts are joined with newlines, so "A" and "B" give "A\nB".
            all.append(all.length() == 0 ? "" : "\n").append(block.getText());
        }
        return new Text(all.toString(), blocks);
    }

    private static List<List<String>> csvRows() throws Exception {
        // The CSV is named yyyyMMdd.csv and lies directly under card-scanner.
        File csv = new File(Host.downloads(), "card-scanner/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
        List<List<String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(csv.toPath())) {
            // A limit of -1 keeps trailing empty fields, so every row splits into all of its
            // columns.
            rows.add(Arrays.asList(line.split(",", -1)));
        }
        return rows;
    }

    private static List<String> find(List<List<String>> rows, String number) {
        // Column 5 is ActualValue; if no row has the number, the test fails with AssertionError.
        return rows.stream().filter(row -> row.get(5).equals(number)).findFirst().orElseThrow(AssertionError::new);
    }

    @Override
    public void framesDetected(int count, long start, long end) {}

    @Override
    public void fileChanged(int rows, List<String> lastRow) {}

    @Override
    public void fileTryToWrite(int rows, List<String> bestRow) {}

    @Override
    public void fileLoaded(int rows, List<String> lastRow) {
        loadedRows = rows;
    }

    @Override
    public void writeLabelFinished() {
        writeCycles++;
    }

    @Override
    public void saveRecordOnDB(int rows, List<String> lastRow) {
        savedRow = lastRow;
    }
}
