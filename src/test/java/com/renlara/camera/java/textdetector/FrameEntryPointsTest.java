/*
 * Sends one label picture through the three entry points of TextRecognitionProcessor: an NV21 byte
 * buffer, a bitmap (used twice) and a CameraX ImageProxy. It checks that the four frames add up to
 * one CSV row with 12345 read four times, and that the proxy was closed. The ImageProxy and its
 * ImageInfo are java.lang.reflect.Proxy instances over a hand-made android.media.Image whose
 * planes are views into the NV21 array, so no camera is involved.
 */
package com.renlara.camera.java.textdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.renlara.camera.Config;
import com.renlara.camera.FrameMetadata;
import com.renlara.camera.Host;
import com.renlara.camera.java.LivePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** A byte buffer, a bitmap and a CameraX ImageProxy all reach the card reading. */
@RunWith(RobolectricTestRunner.class)
public class FrameEntryPointsTest {

    @Test
    public void everyEntryPointReadsTheLabel() throws Exception {
        Host.prepare();
        Host.grantPermissions();
        Config config = Config.getDefaultConfig();
        config.setWriteOnFrames(1);         // a write cycle every 4 frames
        // Two reads are enough, so a label read on each of the four frames must be written.
        config.setWriteOnMinOccurrence(2);
        Config.saveConfig(config, Host.downloads());
        LivePreviewActivity activity = Robolectric.buildActivity(LivePreviewActivity.class).create().get();
        TextRecognitionProcessor processor =
                new TextRecognitionProcessor(activity, false, false, new TextRecognizerOptions.Builder().build());
        // The same label picture feeds every path, either as NV21 bytes or as a bitmap.
        byte[] nv21 = Host.nv21(Host.label());
        AtomicBoolean closed = new AtomicBoolean();

        // Width 640 and height 480 must match the data: 640*480 luma bytes, then 640*240 bytes of
        // interleaved chroma, the layout the planes below also assume.
        processor.processByteBuffer(ByteBuffer.wrap(nv21),
                new FrameMetadata.Builder().setWidth(640).setHeight(480).setRotation(0).build(), null);
        processor.processBitmap(Host.label(), null);
        processor.processImageProxy(imageProxy(nv21, closed), null);
        processor.processBitmap(Host.label(), null);

        File csv = new File(Host.downloads(), "card-scanner/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
        // The file may be written off the test thread, so the test waits for it to exist.
        Host.waitFor(csv::exists);
        String[] row = Files.readAllLines(csv.toPath()).get(1).split(",");
        assertEquals("12345", row[5]);
        assertEquals("4", row[6]);
        // The flag is set only by the proxy's close handler, so this proves the processor closed
        // the ImageProxy it was given.
        assertTrue(closed.get());
    }

    /** A CameraX frame holding the NV21 picture as YUV_420_888 planes. */
    private static ImageProxy imageProxy(byte[] nv21, AtomicBoolean closed) {
        // NV21 stores V and U interleaved after the luma. The U plane therefore starts one byte
        // into the chroma and the V plane at its start, each with pixelStride 2 and rowStride 640.
        // Both are 640*240-1 bytes long, so neither slice runs past the end of the array.
        Image.Plane[] planes = {
                plane(ByteBuffer.wrap(nv21, 0, 640 * 480).slice(), 640, 1),
                plane(ByteBuffer.wrap(nv21, 640 * 480 + 1, 640 * 240 - 1).slice(), 640, 2),
                plane(ByteBuffer.wrap(nv21, 640 * 480, 640 * 240 - 1).slice(), 640, 2)};
        // The abstract Image members return fixed values for a 640×480 YUV_420_888 frame, and its
        // own close does nothing.
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 640; }
            @Override public int getHeight() { return 480; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
        // Every other ImageInfo method returns null. The proxy turns that into a
        // NullPointerException for any method that returns a primitive.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[] {ImageInfo.class},
                (proxy, method, args) -> method.getName().equals("getRotationDegrees") ? 0 : null);
        // ImageProxy methods not listed below, such as getPlanes or getCropRect, return null.
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] {ImageProxy.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getImage": return image;
                        case "getImageInfo": return info;
                        case "getWidth": return 640;
                        case "getHeight": return 480;
                        case "getFormat": return ImageFormat.YUV_420_888;
                        // Records the close for the assertion above.
                        case "close": closed.set(true); return null;
                        default: return null;
                    }
                });
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
