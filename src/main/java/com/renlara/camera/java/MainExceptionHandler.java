/*
 * Installed as a thread's uncaught-exception handler, it turns the crash into a fresh launch of
 * the given activity carrying the stack trace as text, then kills the current process.
 */
package com.renlara.camera.java;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Restarts {@code activityClass} after an uncaught exception, handing it the stack trace in the
 * "uncaughtException" extra, then ends this process.
 */
public class MainExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String EXTRA_UNCAUGHT_EXCEPTION = "uncaughtException";

    private final Context context;
    private final Class<?> activityClass;

    public MainExceptionHandler(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // The full trace is captured as a String so it can travel in the intent extra.
        throwable.printStackTrace(new PrintWriter(stackTrace));

        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_UNCAUGHT_EXCEPTION, stackTrace.toString());
        // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK drops the
        // existing task's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        // This ends the crashed process right after the activity is requested.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
