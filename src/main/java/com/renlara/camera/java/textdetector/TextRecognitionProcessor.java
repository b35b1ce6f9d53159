/*
 * Runs ML Kit on-device text recognition on camera frames, passes each result to a CardProcess and
 * then draws it on the overlay. CardProcess reports back through the CardProcessListener methods
 * here, which turn row counts and rows into status strings and actions on the hosting
 * LivePreviewActivity. Frames enter through either detectInImage overload, whose returned Task
 * completes asynchronously. The grouping and language-tag preferences are read once at
 * construction. stop has to come last, because it closes the recognizer that both overloads use.
 */
package com.renlara.camera.java.textdetector;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.renlara.camera.FrameMetadata;
import com.renlara.camera.GraphicOverlay;
import com.renlara.camera.java.LivePreviewActivity;
import com.renlara.camera.java.VisionProcessorBase;
import com.renlara.camera.preference.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * Lớp xử lý đường dẫn hình ảnh của quy trình nhận dạng văn bản.
 */
public class TextRecognitionProcessor extends VisionProcessorBase<Text> implements CardProcessListener {

  private static final String TAG = "TextRecProcessor";
  private static final String MANUAL_TESTING_LOG = "LogTagForTest";
  private int countImages = 0;
  /**
   * Created in the constructor with this processor as its listener, so its callbacks arrive in the
   * CardProcessListener methods below.
   */
  private CardProcess cardProcess = null;
  private int countDetectInImage = 0;

  private final TextRecognizer textRecognizer;
  /**
   * Read once in the constructor and passed to every TextGraphic, so a changed preference only
   * takes effect in a new processor.
   */
  private final Boolean shouldGroupRecognizedTextInBlocks;
  private final Boolean showLanguageTag;

  private long startTime = 0;
  private long endTime = 0;
  /**
   * The pattern prints at most one decimal digit, but framesDetected passes it a long, so its
   * output has no fraction.
   */
  private final DecimalFormat formatFPS = new DecimalFormat("#.#");

  /**
   * Thiết lập bộ nhận dạng văn bản
   *
   * @param context           Đối tượng Context từ hoạt động hoặc thành phần tương tự sử dụng lớp này.
   * @param statsEnabled      Vẽ các số liệu về cách ứng dụng đang hoạt động
   * @param resultEnabled     Vẽ kết quả phát hiện
   * @param textRecognizerOptions Tùy chọn cho bộ nhận dạng có thể khởi tạo như thế nào.
   *
   */
  public TextRecognitionProcessor(
      Context context,
      boolean statsEnabled,
      boolean resultEnabled,
      TextRecognizerOptionsInterface textRecognizerOptions) {
    // CardProcess is created last, so every field is already set when it receives this as its
    // listener.
    super(context, statsEnabled, resultEnabled);
    shouldGroupRecognizedTextInBlocks = PreferenceUtils.shouldGroupRecognizedTextInBlocks(context);
    showLanguageTag = PreferenceUtils.showLanguageTag(context);
    textRecognizer = TextRecognition.getClient(textRecognizerOptions);
    cardProcess = new CardProcess(this, context);
  }

  @Override
  public void stop() {
    // The base class stops first and then the recognizer is closed; neither detectInImage overload
    // can be used after this.
    super.stop();
    textRecognizer.close();
  }

  @Override
  protected Task<Text> detectInImage(InputImage image) {
    // Logs the wall-clock time of each submitted frame and returns the recognizer's Task without
    // waiting for it.
    Log.d(TAG, new Date().toString());
    return textRecognizer.process(image);
  }

  @Override
  protected Task<Text> detectInImage(MlImage image) {
    Log.d(TAG, new Date().toString());
    return textRecognizer.process(image);
  }

  @Override
  protected void onSuccess(
      Text text, GraphicOverlay graphicOverlay, InputImage image, FrameMetadata metaData) {
    Log.d(TAG, "On-device Text detection successful");
    // CardProcess gets the text and the source image before anything is drawn; the overlay is
    // optional and skipped when null.
    cardProcess.process(text, image);
    if (graphicOverlay != null) {
      graphicOverlay.add(
          new TextGraphic(graphicOverlay, text, shouldGroupRecognizedTextInBlocks, showLanguageTag));
    }
  }

  /**
   * Logs the detected blocks, lines and elements, with their bounding boxes and corner points,
   * for manual testing.
   */
  private static void logExtrasForTesting(Text text) {
    if (text != null) {
      Log.v(
          MANUAL_TESTING_LOG,
          "Detected text has : " + text.getTextBlocks().size() + " blocks");
      for (int i = 0; i < text.getTextBlocks().size(); ++i) {
        List<Text.Line> lines = text.getTextBlocks().get(i).getLines();
        Log.v(
            MANUAL_TESTING_LOG,
            String.format("Detected text block %d has %d lines", i, lines.size()));
        for (int j = 0; j < lines.size(); ++j) {
          List<Text.Element> elements = lines.get(j).getElements();
          Log.v(
              MANUAL_TESTING_LOG,
              String.format("Detected text line %d has %d elements", j, elements.size()));
          for (int k = 0; k < elements.size(); ++k) {
            Text.Element element = elements.get(k);
            Log.v(
                MANUAL_TESTING_LOG,
                String.format("Detected text element %d says: %s", k, element.getText()));
            Log.v(
                MANUAL_TESTING_LOG,
                String.format(
                    "Detected text element %d has a bounding box: %s",
                    k, element.getBoundingBox().flattenToString()));
            Log.v(
                MANUAL_TESTING_LOG,
                String.format(
                    "Expected corner point size is 4, get %d", element.getCornerPoints().length));
            for (Point point : element.getCornerPoints()) {
              Log.v(
                  MANUAL_TESTING_LOG,
                  String.format(
                      "Corner point for element %d is located at: x - %d, y = %d",
                      k, point.x, point.y));
            }
          }
        }
      }
    }
  }

  @Override
  protected void onFailure(Exception e) {
    // Only logs the exception; CardProcess is not told about failed frames.
    Log.w(TAG, "Text detection failed." + e);
  }

  @Override
  protected void onComplete(Task<Text> task, InputImage image) {}

  /**
   * A non-null row needs at least six entries, because columns 4 and 5 are read. For example,
   * count 3 with "A" and "12" gives "Read: 3 - Last: A:12". An empty column 4 drops the colon,
   * giving "Last: 12", and a null row gives "Read: 3 - Last: --".
   */
  private String getStatus(int row_count, List<String> lastRow) {
    String sStatus = "Read: " + row_count;
    sStatus += " - ";
    sStatus += "Last: " + (lastRow == null ? "-" : lastRow.get(4));
    sStatus += (lastRow != null && !"".equals(lastRow.get(4)) ? ":" : "");
    sStatus += (lastRow != null ? lastRow.get(5) : "-");

    return sStatus;
  }

  /**
   * The slot time is endTime minus startTime divided by 1000, truncated; a non-null row needs
   * seven entries. For example, a difference of 3500, count 2 and columns 6, 4 and 5 of "5", "A"
   * and "12" give "Slot: 2/3s - Best: 5/A:12".
   */
  private String getStatus2(int row_count, List<String> row) {
    long slotDuration = (endTime - startTime) / 1000;
    String sStatus = "Slot: " + row_count + "/"+slotDuration+"s";
    sStatus += " - ";
    sStatus += "Best: " + (row == null ? "-" : row.get(6));
    sStatus += "/" + (row == null ? "-" : row.get(4));
    sStatus += (row != null && !"".equals(row.get(4)) ? ":" : "");
    sStatus += (row != null ? row.get(5) : "-");

    return sStatus;
  }
  @Override
  public void fileChanged(int row_count, List<String> lastRow) {
    Context ctx = this.getContext();
    if (ctx instanceof LivePreviewActivity) {
      String sStatus = getStatus(row_count, lastRow);
      ((LivePreviewActivity) ctx).setTextStatus(sStatus);
    }
  }

  @Override
  public void fileLoaded(int row_count, List<String> lastRow) {
    Context ctx = this.getContext();
    if (ctx instanceof LivePreviewActivity) {
      String sStatus = getStatus(row_count, lastRow);
      ((LivePreviewActivity) ctx).setTextStatus(sStatus);
    }
  }

  @Override
  public void fileTryToWrite(int row_count, List<String> bestRow) {
    Context ctx = this.getContext();
    if (ctx instanceof LivePreviewActivity) {
      String sStatus = getStatus2(row_count, bestRow);
      ((LivePreviewActivity) ctx).setTextStatus2(sStatus);
    }
  }

  @Override
  public void framesDetected(int frames, long start, long end) {
    // Both divisions are in whole numbers, so 45 frames over a span of 10000 give "Detected :
    // 45/10s - 4fps". A span under 1000 leaves detectMS at 0, and the placeholder text is kept
    // instead of dividing by zero.
    long detectMS = (end - start)/1000;
    String sStatus = "Detected : -/- s - fps";
    if (detectMS > 0) {
      sStatus = "Detected : " + frames + "/" + detectMS + "s - " + formatFPS.format(frames/detectMS) + "fps";
    }
    // This cast has no type check, unlike the file callbacks, so the processor must have been
    // created with a LivePreviewActivity context.
    Context ctx = this.getContext();
    ((LivePreviewActivity) ctx).setTextStatus3(sStatus);
  }

  @Override
  public void saveRecordOnDB(int row_count, List<String> lastRow) {
    Context ctx = this.getContext();
    if (ctx instanceof LivePreviewActivity) {
      ((LivePreviewActivity) ctx).saveRecordOnDB(row_count, lastRow);
    }
  }

  @Override
  public void writeLabelFinished() {
    // Uses the same unchecked cast as framesDetected to call setZoomNext once a label write has
    // finished.
    Context ctx = this.getContext();
    ((LivePreviewActivity) ctx).setZoomNext();
  }

}
