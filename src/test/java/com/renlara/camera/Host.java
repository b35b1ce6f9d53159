package com.renlara.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.renlara.camera.api.ApiRequests;
import com.renlara.camera.db.DbHelper;
import com.renlara.camera.java.LivePreviewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The host's part for the tests: what a device gives the app, and waiting for its work. */
public final class Host {
    public static final String ANDROID_ID = "9774d56d682e549c";

    private Host() {}

    /** A device with an ANDROID_ID, a back camera and a public Download folder. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowEnvironment.addExternalDir("emulated/0");
        downloads().mkdirs();
        // Each test is a new start of the app, so its per-process singletons start empty.
        ReflectionHelpers.setStaticField(DbHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ApiRequests.class, "instance", null);
        // Uploads go to this machine; a closed port unless a test starts the local stand-in.
        ReflectionHelpers.setStaticField(ApiRequests.class, "authBaseUrl", "http://127.0.0.1:9");
        ReflectionHelpers.setStaticField(ApiRequests.class, "apiBaseUrl", "http://localhost:9");
    }

    /**
     * Starts the camera screen as a user who passed the activation would find it: permissions
     * granted, a camera that zooms up to 50, and the preview surface created by the window.
     */
    public static LivePreviewActivity startLivePreview(Intent intent) {
        grantPermissions();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "50");
        parameters.setZoom(0);
        camera.setParameters(parameters);
        camera.release();

        LivePreviewActivity activity = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview_view)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** The camera that the screen opened. */
    public static Camera camera(LivePreviewActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "camera");
    }

    /** Delivers a drawn picture to the camera screen as one 640x480 NV21 preview frame. */
    public static void deliverFrame(LivePreviewActivity activity, Bitmap picture) {
        shadowOf(camera(activity)).invokePreviewCallback(nv21(picture));
    }

    /** The picture's luminance with neutral chroma, as NV21. */
    public static byte[] nv21(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = picture.getPixel(x, y);
                frame[y * width + x] = (byte) ((Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000);
            }
        }
        return frame;
    }

    /** A white 640x480 picture with "LA-FA/D" printed just above "12345". */
    public static Bitmap label() {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        canvas.drawText("LA-FA/D", 200, 200, paint);
        canvas.drawText("12345", 215, 250, paint);
        return picture;
    }

    /** The next activity started with a component of the given class, skipping system requests. */
    public static Intent nextStarted(Class<?> activityClass) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(activityClass.getName())));
        return intent;
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
    }

    public static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** How many files under dir this process holds open. */
    public static int openFilesUnder(File dir) throws IOException {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().startsWith(dir.getCanonicalPath())) count++;
        }
        return count;
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
