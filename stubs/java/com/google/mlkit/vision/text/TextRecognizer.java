// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer: real OCR by handing on to
// Tesseract (through tess4j) on the frame's luminance.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.BitmapExtractor;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.Luminance;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recognizes text lines with Tesseract in sparse-text mode: each line found becomes one block
 * holding one line, so texts apart from each other stay in separate blocks.
 */
public class TextRecognizer implements Closeable {
    private static final String DEFAULT_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static final String LANGUAGE = "und";

    /** Tesseract is not thread-safe: it is only used on this single thread. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "text-recognizer");
        thread.setDaemon(true);
        return thread;
    });
    private final Tesseract tesseract = new Tesseract();

    TextRecognizer() {
        String dataPath = System.getenv("TESSDATA_PREFIX");
        tesseract.setDatapath(dataPath != null ? dataPath : DEFAULT_TESSDATA);
        tesseract.setLanguage("eng");
        tesseract.setPageSegMode(11); // sparse text
    }

    /** The luminance is copied at once, so the caller may reuse its frame buffer. */
    public Task<Text> process(InputImage image) {
        if (executor.isShutdown()) {
            return Tasks.forException(new MlKitException("Recognizer closed", MlKitException.UNAVAILABLE));
        }
        Luminance luminance = Luminance.of(image);
        return Tasks.call(executor, () -> recognize(luminance));
    }

    /** Only bitmap-backed images are supported. */
    public Task<Text> process(MlImage image) {
        try {
            return process(InputImage.fromBitmap(BitmapExtractor.extract(image), image.getRotation()));
        } catch (IllegalArgumentException e) {
            return Tasks.forException(new MlKitException(e.getMessage(), MlKitException.INVALID_ARGUMENT));
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    private Text recognize(Luminance luminance) {
        BufferedImage gray = new BufferedImage(luminance.width, luminance.height, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setDataElements(0, 0, luminance.width, luminance.height, luminance.pixels);
        List<Word> words = tesseract.getWords(
                Collections.singletonList(gray), ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (Word word : words) {
            String lineText = word.getText().trim();
            if (lineText.isEmpty()) {
                continue;
            }
            java.awt.Rectangle r = word.getBoundingBox();
            Rect box = new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
            Text.Line line = new Text.Line(lineText, box, corners(box), LANGUAGE, elements(lineText, box));
            blocks.add(new Text.TextBlock(lineText, box, corners(box), LANGUAGE, Collections.singletonList(line)));
            texts.add(lineText);
        }
        return new Text(String.join("\n", texts), blocks);
    }

    /** Splits the line into words; each word's box is the line box cut by character count. */
    private static List<Text.Element> elements(String lineText, Rect box) {
        List<Text.Element> elements = new ArrayList<>();
        int start = 0;
        for (String part : lineText.split("\\s+")) {
            start = lineText.indexOf(part, start);
            int end = start + part.length();
            Rect r = new Rect(box.left + box.width() * start / lineText.length(), box.top,
                    box.left + box.width() * end / lineText.length(), box.bottom);
            elements.add(new Text.Element(part, r, corners(r), LANGUAGE));
            start = end;
        }
        return elements;
    }

    private static Point[] corners(Rect r) {
        return new Point[] {
            new Point(r.left, r.top), new Point(r.right, r.top),
            new Point(r.right, r.bottom), new Point(r.left, r.bottom)
        };
    }
}
