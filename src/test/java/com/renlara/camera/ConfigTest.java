/*
 * Tests loading and saving the scanner configuration under a temporary root folder. Loading from
 * an empty root must create card-scanner/config.json with defaults. A saved change must survive a
 * reload. Broken file contents must be overwritten with defaults.
 */
package com.renlara.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlara.camera.java.textdetector.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

/** card-scanner/config.json is written with defaults, read back, and replaced when unreadable. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void firstLoadWritesDefaultsAndSavedValuesAreReadBack() throws Exception {
        // The temporary root is empty here, so this load has no file to read and must create one.
        Config first = Config.loadConfig(dir.getRoot());

        assertTrue(new File(dir.getRoot(), "card-scanner/config.json").isFile());
        assertEquals(Config.getDefaultConfig().getKeywords(), first.getKeywords());
        assertEquals("\\b\\d{5,6}\\b", first.getPatternRegEx());
        assertEquals(15, first.getWriteOnFrames());

        first.setKeywords(new HashSet<>(Collections.singleton("LOT")));
        first.setWriteOnFrames(3);
        // Only keywords and writeOnFrames change; writeArchiveOnFrames keeps its default of 1000,
        // which the reload checks.
        Config.saveConfig(first, dir.getRoot());

        Config again = Config.loadConfig(dir.getRoot());
        assertEquals(Collections.singleton("LOT"), again.getKeywords());
        assertEquals(3, again.getWriteOnFrames());
        assertEquals(1000, again.getWriteArchiveOnFrames());
        // Host.openFilesUnder counts the process's open descriptors under the root, so any stream
        // left open by the load or save fails this check.
        assertEquals(0, Host.openFilesUnder(dir.getRoot()));
    }

    @Test
    public void unreadableOrEmptyFileIsReplacedByDefaults() throws Exception {
        File file = new File(dir.newFolder("card-scanner"), "config.json");
        // The cases are malformed JSON, an empty file and the JSON literal null; the same file is
        // overwritten for each case.
        for (String broken : new String[] {"{not json", "", "null"}) {
            FileUtils.writeToFile(file, broken);

            Config config = Config.loadConfig(dir.getRoot());

            assertEquals(8, config.getWriteOnMinOccurrence());
            assertEquals(Config.getDefaultConfig().getKeywords(), config.getKeywords());
            // The default keyword appearing in the file shows the loader wrote the defaults back,
            // not just returned them.
            assertTrue(FileUtils.readFileAsString(file).contains("LA-FA/D"));
        }
    }
}
