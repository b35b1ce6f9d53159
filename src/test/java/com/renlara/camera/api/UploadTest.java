/*
 * Tests uploading against CloudStubServer, an in-process HTTP server that stores uploaded files
 * and an uploads.log in a temporary folder. setUp starts the server and points the sign-in and API
 * base URLs and the client secret at it. It then creates the activity, opens the database and
 * writes the image a record refers to. The upload tests pass a row to saveRecordOnDB and wait on
 * the image file or the log. The last test calls DbManager directly.
 */
package com.renlara.camera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlara.camera.BuildConfig;
import com.renlara.camera.Host;
import com.renlara.camera.db.DbManager;
import com.renlara.camera.java.LivePreviewActivity;
import com.renlara.camera.java.textdetector.FileUtils;
import com.renlara.camera.model.DeviceConfig;
import com.renlara.camera.model.TextRecord;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import cloudstub.CloudStubServer;

/** The newest row becomes a record, is uploaded to the local cloud stand-in, then removed; the database keeps records and device configs for its callers. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    /**
     * Stopped after each test so its port is freed.
     */
    private HttpServer server;
    private LivePreviewActivity activity;
    private DbManager db;
    private File image;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.grantPermissions();
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = CloudStubServer.start(0, cloud.getRoot().toPath(), BuildConfig.CLIENT_ID, BuildConfig.CLIENT_SECRET);
        int port = server.getAddress().getPort();
        ReflectionHelpers.setStaticField(ApiRequests.class, "authBaseUrl", "http://127.0.0.1:" + port);
        ReflectionHelpers.setStaticField(ApiRequests.class, "apiBaseUrl", "http://localhost:" + port);
        // Must match the secret the server was started with, or the token request is refused, as
        // the third test shows.
        ReflectionHelpers.setStaticField(ApiRequests.class, "clientSecret", BuildConfig.CLIENT_SECRET);

        // Only create() runs, so the activity never starts or resumes and no camera is opened; it
        // is used for its record methods.
        activity = Robolectric.buildActivity(LivePreviewActivity.class).create().get();
        db = new DbManager(activity).open();
        image = FileUtils.getSavedImage(activity, false, "20261217_100005_000.jpg");
        image.getParentFile().mkdirs();
        // Five bytes are enough, since the tests only check where the file ends up.
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A row as CardProcess writes it: times, ISO dates, keyword, number, count, image. */
    private List<String> row() {
        // Eight fields in the CSV column order: the two millisecond timestamps are 5000 apart,
        // matching the five seconds between the two dates.
        return Arrays.asList("1797500000000", "1797500005000", "2026-12-17T10:00:00.000+01:00",
                "2026-12-17T10:00:05.000+01:00", "LA-FA/D", "12345", "9", image.getName());
    }

    @Test
    public void newestRowIsStoredUploadedAndRemoved() throws Exception {
        activity.saveRecordOnDB(1, row());

        // Removal of the local image is the sign that the upload finished.
        Host.waitFor(() -> !image.exists());
        assertTrue(new File(cloud.getRoot(), image.getName()).isFile());
        String log = new String(Files.readAllBytes(new File(cloud.getRoot(), "uploads.log").toPath()));
        // The log line joins the actual value and the label key with no separator, e.g.
        // "12345LA-FA/D", then the device name and image name, separated by tabs.
        assertTrue(log, log.contains("12345LA-FA/D\t" + BuildConfig.DEVICE_NAME + "\t" + image.getName()));
        // A successful upload also removes the record.
        assertTrue(db.selectRecords("+").isEmpty());
    }

    @Test
    public void tokenIsSentWhenSignInAndApiShareOneBaseUrl() {
        // The trailing slash checks that the token still reaches the API when both URLs are
        // identical.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ReflectionHelpers.setStaticField(ApiRequests.class, "authBaseUrl", url);
        ReflectionHelpers.setStaticField(ApiRequests.class, "apiBaseUrl", url);

        activity.saveRecordOnDB(1, row());

        Host.waitFor(() -> !image.exists());
    }

    @Test
    public void refusedTokenUploadsNothingAndKeepsTheRecord() {
        // With a secret the server does not know, the token request gets status 401.
        ReflectionHelpers.setStaticField(ApiRequests.class, "clientSecret", "wrong-secret");

        activity.saveRecordOnDB(1, row());

        // Waits for the logged refusal, since nothing changes on disk in this case.
        Host.waitFor(() -> ShadowLog.getLogsForTag("ApiRequests").stream()
                .anyMatch(log -> log.msg.startsWith("Keycloak response not successful: 401")));
        assertTrue(image.exists());
        assertFalse(new File(cloud.getRoot(), image.getName()).exists());
        List<TextRecord> records = db.selectRecords("+");
        assertEquals(1, records.size());
        // The stored end date has lost the "+01:00" offset that the row carried.
        assertEquals("2026-12-17T10:00:05.000", records.get(0).getDateEnd());
        assertFalse(records.get(0).isExported());
    }

    @Test
    public void databaseKeepsRecordsAndConfigsForCallers() {
        TextRecord first = record("11111", "a.jpg");
        // The first insert returns 1.
        assertEquals(1, db.insertRecord(first));
        db.insertRecord(record("22222", "b.jpg"));
        // The same record inserted twice still leaves two rows in total, so the duplicate is not
        // added.
        db.insertRecord(record("22222", "b.jpg"));
        assertEquals(2, db.selectRecords("+").size());

        TextRecord stored = db.selectRecord(first, "+");
        assertEquals("11111", stored.getActualValue());
        assertEquals("2026-12-17T10:00:00.000", stored.getDateStart());
        assertFalse(stored.isExported());
        // Reading one row ordered by "_id" returns the first record inserted.
        assertEquals("11111", db.getRecordsWithLimit("record", "_id", 1, "+").get(0).getActualValue());

        stored.setIsExported(true);
        assertTrue(db.updateRecord(stored));
        assertTrue(db.selectRecord(first, "+").isExported());
        assertEquals(1, db.deleteRecord(stored));
        assertEquals(1, db.selectRecords("+").size());
        // deleteRecords returns the count removed: one, since one of the two rows was deleted just
        // before.
        assertEquals(1, db.deleteRecords());
        assertTrue(db.selectRecords("+").isEmpty());

        // Stores the current configuration; the checks expect its defaults: keyword "LA-FA/D",
        // writeOnFrames 15 and a match percentage of 0.8.
        activity.saveConfigOnDB();
        List<DeviceConfig> configs = db.selectConfigs();
        assertEquals(1, configs.size());
        assertEquals("LA-FA/D", configs.get(0).getKeywords());
        assertEquals(15, configs.get(0).getWriteOnFrames());
        assertEquals(0.8, configs.get(0).getKwdMatchPercent(), 0.001);
        assertEquals(1, db.deleteConfigs());
    }

    /**
     * Builds a record with three occurrences; only the value and image name differ between
     * callers.
     */
    private static TextRecord record(String value, String imageName) {
        return new TextRecord.Builder().setDeviceId(Host.ANDROID_ID).setLabelKey("LA-FA/D").setActualValue(value)
                .setOccurrenceCount(3).setDateStart("2026-12-17T10:00:00.000+01:00", "+").setImageName(imageName).build();
    }
}
