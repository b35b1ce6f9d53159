/*
 * Checks what happens on a crash once LivePreviewActivity has been created: the default
 * uncaught-exception handler should start that activity again, put the stack trace in an extra and
 * kill the process. The activity started from that intent should then write the trace into the
 * day's log under Downloads.
 */
package com.renlara.camera.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import com.renlara.camera.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A crash restarts the camera screen, which writes the stack trace to the day's log. */
@RunWith(RobolectricTestRunner.class)
public class MainExceptionHandlerTest {

    @Test
    public void crashRestartsLivePreviewWhichLogsTheStackTrace() throws Exception {
        Host.prepare();
        Host.grantPermissions();
        Robolectric.buildActivity(LivePreviewActivity.class).create();

        // Calling the handler directly, rather than throwing, keeps the test thread alive so it
        // can check what the handler did.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("camera lost"));

        Intent restart = Host.nextStarted(LivePreviewActivity.class);
        assertEquals(LivePreviewActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getStringExtra("uncaughtException").contains("IllegalStateException: camera lost"));
        // ShadowProcess only records the kill instead of ending the JVM, so the test goes on past
        // this point.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The restart intent, with its uncaughtException extra, goes to a new activity, and the
        // log line checked below is expected to come from this create.
        Robolectric.buildActivity(LivePreviewActivity.class, restart).create();

        // The log name is today's date in yyyy-MM-dd form plus .log.
        File log = new File(Host.downloads(),
                "card-scanner/log/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains(">>> java.lang.IllegalStateException: camera lost"));
    }
}
