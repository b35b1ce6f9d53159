/*
 * Runs ML Kit object detection on camera frames, draws one graphic per detected object, and saves
 * selected frames as bitmaps in the app data directory. When each detection task completes,
 * tryWriteImage compares the frame's tracking ids with the previous frame's results. A frame
 * counter, checked against the configured threshold, then decides whether to save. The first frame
 * is always saved. A later frame is saved when a new tracking id appears and at least the
 * threshold number of frames have passed since the last change.
 */
package com.renlara.camera.java.objectdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;
import com.renlara.camera.Config;
import com.renlara.camera.FrameMetadata;
import com.renlara.camera.GraphicOverlay;
import com.renlara.camera.java.VisionProcessorBase;
import com.renlara.camera.java.textdetector.BitmapUtils2;
import com.renlara.camera.java.textdetector.FileUtils;

import java.io.File;
import java.util.List;

/** Detects objects and saves a frame when the set of tracked objects changes. */
public class ObjectDetectorProcessor extends VisionProcessorBase<List<DetectedObject>> {

  private static final String TAG = "ObjectDetectorProcessor";

  private final ObjectDetector detector;

  /**
   * -1 means no frame has been handled yet; after that, it counts frames since the last change in
   * tracking ids.
   */
  private int countDetectInImage = -1;

  private File downloadDir;

  /**
   * Previous frame's results, which isEqualsResults compares against.
   */
  private List<DetectedObject> lastResults = null;

  private Config config;

  public ObjectDetectorProcessor(
      Context context,
      boolean drawFrameStats,
      boolean drawResults,
      ObjectDetectorOptionsBase detectorOptions) {
    super(context, drawFrameStats, drawResults);

    downloadDir = FileUtils.getAppDataPath(context);
    // The loaded config supplies the write-threshold that tryWriteImage reads on every frame.
    config = Config.loadConfig(downloadDir);
    detector = ObjectDetection.getClient(detectorOptions);
  }

  @Override
  public void stop() {
    super.stop();
    detector.close();
  }

  @Override
  protected Task<List<DetectedObject>> detectInImage(InputImage image) {
    return detector.process(image);
  }

  @Override
  protected Task<List<DetectedObject>> detectInImage(MlImage image) {
    return detector.process(image);
  }

  @Override
  protected void onSuccess(
          List<DetectedObject> results,
          GraphicOverlay graphicOverlay,
          InputImage image,
          FrameMetadata frameMetadata) {
    for (DetectedObject object : results) {
      if (graphicOverlay != null) {
        graphicOverlay.add(new ObjectGraphic(graphicOverlay, object));
      }
    }
  }

  @Override
  protected void onFailure(Exception e) {
    Log.e(TAG, "Object detection failed!", e);
  }

  @Override
  protected void onComplete(Task<List<DetectedObject>> task, InputImage image) {
    List<DetectedObject> results = task.getResult();

    tryWriteImage(results, image);
    Log.d(TAG, "image.close() :: " + countDetectInImage);
  }

  private boolean tryWriteImage(List<DetectedObject> results, InputImage image) {
    boolean bRes = false;

    // First frame: save it and raise the counter to 0, so the increment below leaves it at 1.
    if (countDetectInImage == -1) {
      saveImage(image);
      countDetectInImage += 1;
    }

    countDetectInImage += 1;
    if (isEqualsResults(results)) {
      // Clamps the counter just above the threshold so it cannot grow without bound, while the
      // next change still saves; with threshold 5 it stays at 6.
      if (countDetectInImage > config.getWriteArchiveOnFrames()) {
        countDetectInImage =  config.getWriteArchiveOnFrames() + 1;
      }
    } else {
      // A change saves only after enough stable frames; with threshold 5, a change at count 3
      // resets to 0 without saving.
      if (countDetectInImage >= config.getWriteArchiveOnFrames()) {
        saveImage(image);
      }
      countDetectInImage = 0;
    }

    lastResults = results;
    return bRes;
  }

  private void saveImage(InputImage image) {
    Bitmap bmp = BitmapUtils2.getBitmap(image);
    BitmapUtils2.writeBitmapToFile(null, bmp,
                                  null, true, downloadDir);
    // Frees the bitmap's pixel memory right after writing, since this runs once per saved frame.
    bmp.recycle();
  }

  /** Returns false if any current object's tracking id is missing from the previous results. */
  private boolean isEqualsResults(List<DetectedObject> results) {
    boolean bRes = true;

    // Empty current results, or no previous results, count as unchanged, so a frame where every
    // object vanishes triggers no save.
    if (results.size() <= 0 || lastResults == null) {
      return bRes;
    }

    for (DetectedObject obj : results) {
      if (obj == null) {
        continue;
      }
      final int objID = obj.getTrackingId();
      boolean bExists = false;

      for (DetectedObject objLast : lastResults) {
        // Compares unboxed int values, because comparing Integer objects with == would check
        // references.
        if (objLast.getTrackingId().intValue() == objID) {
          bExists = true;
          break;
        }
      }
      if (!bExists) {
        return false;
      }
    }

    return bRes;
  }
}
