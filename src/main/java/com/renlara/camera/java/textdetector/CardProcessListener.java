/*
 * Declares callbacks that pass a row count plus the row strings, except framesDetected, which gets
 * a frame count and min and max timestamp gaps, and writeLabelFinished, which takes no arguments.
 */
package com.renlara.camera.java.textdetector;

import java.util.List;

public interface CardProcessListener {
    void framesDetected(int count, long timestampbetweenMin, long timestampbetweenMax);

    void fileChanged(int row_count, List<String> rows);

    void fileTryToWrite(int row_count, List<String> rows);

    void fileLoaded(int row_count, List<String> rows);

    void writeLabelFinished();

    void saveRecordOnDB(int row_count, List<String> rows);
}
