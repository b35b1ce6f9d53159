/*
 * Static helpers that pick a storage root and build log, image and CSV paths beneath a
 * card-scanner folder in it. The root is a removable volume's Download folder when one qualifies,
 * else the public Downloads directory. getAppDataPath is the hub: writeLogToFile and getSavedImage
 * resolve their folders through it, and it calls getSDCardPath, which calls getSDCardPathString to
 * filter the entries of context.getExternalFilesDirs. getAllStorages and getAllStorages2 walk the
 * same entries to collect distinct volume roots, and the second also writes a CSV header file on
 * each volume. The three SimpleDateFormat fields are shared static state used for file names and
 * log line stamps.
 */
package com.renlara.camera.java.textdetector;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.github.doyaaaaaken.kotlincsv.client.CsvFileWriter;
import com.github.doyaaaaaken.kotlincsv.client.CsvWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Day-level pattern used only for log file names, so every entry written on one calendar day
     * goes to the same file.
     */
    private static SimpleDateFormat FileDateFormatLog = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Second-level pattern that prefixes each log line.
     */
    private static SimpleDateFormat FileDateFormatLogWrite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Compact day pattern with no separators, used for results CSV names.
     */
    private static SimpleDateFormat FileDateFormat = new SimpleDateFormat("yyyyMMdd");


    /**
     * Result is the yyyy-MM-dd text of the given epoch-millisecond timestamp followed by ".log";
     * it has no folder part.
     */
    private static String getFileNameLog(long timestamp) {
        return FileUtils.FileDateFormatLog.format(timestamp) + ".log";
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private FileUtils() {
    }

    /**
     * Appends one line to the day's log in <root>/card-scanner/log and returns the bare file name,
     * not the full path. One timestamp both names the file and stamps the line, so an entry
     * written at midnight lands in the file of the day it carries. I/O failures are only logged,
     * and the name is returned even when nothing was written.
     */
    public static String writeLogToFile(String sLog, Context context) {

        long timestamp = (new Date()).getTime();
        String sFileName = FileUtils.getFileNameLog(timestamp);

        File folder = FileUtils.getAppDataPath(context);
        // Second fallback, used only if the resolved root comes back null.
        if (folder == null) folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder = new File(folder, "card-scanner/log");

        if (!folder.exists()) {
            Log.d(TAG, "Creating log folder: " + folder.getAbsolutePath());
            // mkdir creates only the final "log" level, so it succeeds only when card-scanner
            // already exists under the root; its result is not checked, and a failed create
            // surfaces as the IOException logged below.
            folder.mkdir();
        }

        File log = new File(folder, sFileName);
        try {
            // Append mode keeps the day's earlier entries. The PrintWriter is created with
            // autoflush, so println flushes.
            FileOutputStream out = new FileOutputStream(log, true);
            PrintWriter prn = new PrintWriter(out, true);

            prn.println(FileDateFormatLogWrite.format(timestamp) + " >>> " + sLog);
            prn.close();
            out.close();
        } catch (IOException ex) {
            Log.e(TAG, "Failed to writelog " + sFileName, ex);
        }
        return sFileName;
    }

    /**
     * Replaces the file's whole content with text, because PrintWriter(File) creates or truncates
     * the file. A missing parent folder gives FileNotFoundException, which is only logged, so
     * callers get no sign of failure.
     */
    public static void writeToFile(File file, String text) {
        try {
            PrintWriter out = new PrintWriter(file);
            out.write(text);
            out.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to write to file: " + file.getAbsolutePath(), e);
        }
    }


    /**
     * Reads the file line by line. readLine strips line terminators, so the lines are joined with
     * nothing between them: "a\nb" comes back as "ab". An empty file yields "", and any exception,
     * including a missing file, yields null.
     */
    public static String readFileAsString(File file) {
        StringBuffer sb;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            String line;
            sb = new StringBuffer();

            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read from file: " + file.getAbsolutePath(), e);
            return null;
        }
    }

    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // True only for MEDIA_MOUNTED: a read-only mount sets available but not writeable, so the
        // conjunction is false, as it is for every other state.
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Returns all available SD-Cards in the system (include emulated)
     **/
    public static ArrayList<String> getAllStorages(Context context) {

        // Candidates are gathered in this order: the app-specific external dirs, then the
        // SECONDARY_STORAGE and EXTERNAL_STORAGE environment variables, each split on ':' so that
        // one variable can add several paths.
        ArrayList<String> storagePaths = new ArrayList<String>();

        {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String pathstring = path.getPath();
            String pathstring2 = path.getAbsolutePath();
            try {
                String pathstring3 = path.getCanonicalPath();
            } catch (Exception e) {
            }
        }

        try {
            // A Throwable here adds no app dirs, but the environment-variable sources below still
            // run.
            File[] listDownload = context.getExternalFilesDirs(null);
            if (listDownload != null) {
                for (File file : listDownload) {
                    storagePaths.add(file.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
        }

        String strExternalStorage = System.getenv("SECONDARY_STORAGE");

        if (!TextUtils.isEmpty(strExternalStorage)) {
            String[] arr = strExternalStorage.split(":");
            for (String s : arr) {
                storagePaths.add(s);
            }
        }
        strExternalStorage = System.getenv("EXTERNAL_STORAGE");

        if (!TextUtils.isEmpty(strExternalStorage)) {
            String[] arr = strExternalStorage.split(":");
            for (String s : arr) {
                storagePaths.add(s);
            }
        }

        {
            // Each candidate is replaced by its topmost writable ancestor. The walk climbs to the
            // filesystem root and overwrites path1 at every writable level, so the writable level
            // closest to / wins. If no level is writable, the candidate itself is kept. For
            // example, /storage/sdcard/Android/data/pkg/files, with /storage/sdcard as the highest
            // writable level, becomes /storage/sdcard.
            ArrayList<String> listTmp = new ArrayList<String>();

            for (int i = 0; i < storagePaths.size(); i++) {
                File path0 = new File(storagePaths.get(i));
                File path1 = path0;
                // keep the topmost writable ancestor
                while (path0 != null) {
                    if (path0 != null && path0.canWrite()) {
                        path1 = path0;
                    }

                    path0 = path0.getParentFile();
                }


                try {
                    // Canonical form resolves symlinks, so two candidates that reach one volume by
                    // different paths collapse to one entry; on IOException the uncanonical path
                    // is kept.
                    path1 = path1.getCanonicalFile();
                } catch (IOException e) {
                }
                String sPath = path1.getPath();

                // Duplicates are dropped while first-seen order is kept.
                if (!listTmp.contains(sPath)) {
                    listTmp.add(sPath);
                }
            }

            storagePaths = listTmp;
        }

        return storagePaths;
    }

    /**
     * Вариант с сохранением разделения пути на слои, с пропуском внутренней памяти телефона
     */
    public static ArrayList<String> getAllStorages2(Context context) {
        // storagePaths holds the filtered app dirs; listFiles collects the distinct volume roots
        // that are returned.
        ArrayList<String> storagePaths = new ArrayList<String>();
        ArrayList<String> listFiles = new ArrayList<String>();

        {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String pathstring = path.getPath();
            String pathstring2 = path.getAbsolutePath();
            try {
                String pathstring3 = path.getCanonicalPath();
            } catch (Exception e) {
            }
        }

        try {
            File[] listDownload = context.getExternalFilesDirs(null);
            if (listDownload != null) {
                for (File file : listDownload) {
                    // allow only SDCard
                    if (file.canWrite() && file.canRead()) {
                        String pathstring = file.getPath();
                        String pathstring2 = file.getAbsolutePath();

                        // block internal storage
                        if (pathstring2.contains("emulated") || pathstring2.contains("self")) {
                        } else {
                            storagePaths.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        for (int i = 0; i < storagePaths.size(); i++) {
            File path0 = new File(storagePaths.get(i));
            // climb up out of the "Android" subfolders
            while (path0 != null && path0.getPath().contains("Android")) {
                if (path0.canRead() && path0.canWrite()) {
                }

                path0 = path0.getParentFile();
            }
            File path1 = path0;


            try {
                path1 = path1.getCanonicalFile();
            } catch (IOException e) {
            }

            String sPath = path1.getPath();
            String sFile = null;
            String sDownload = "/Download";

            // mkdirs also creates <volume>/Download when the volume has none yet.
            File folder = new File(sPath + sDownload, "card-scanner");
            if (!folder.exists()) {
                Log.d(TAG, "Creating images archive folder: " + folder.getAbsolutePath());
                folder.mkdirs();
            }

            String sFileRowTmp = folder.getAbsolutePath() + sFile;
            // With append false the file is overwritten, so each pass leaves it holding only the
            // two-cell header row; close flushes the row and releases the file.
            CsvFileWriter csvWriter = (new CsvWriter()).openAndGetRawWriter(sFileRowTmp, false);
            List<String> rows = new ArrayList<>();
            rows.add("Timestamp Start");
            rows.add("Timestamp End");
            csvWriter.writeRow(rows);
            csvWriter.close();

            // The collected entries are volume roots, not CSV paths, kept once each in first-seen
            // order.
            if (!listFiles.contains(sPath)) {
                listFiles.add(sPath);
            }
        }

        return listFiles;
    }

    private static String getFileNameResults() {
        return FileUtils.FileDateFormat.format(new Date()) + ".csv";
    }

    /**
     * Uses the same readable/writable, non-emulated filter and "Android" climb as getAllStorages2
     * but creates nothing. It returns <root>/Download for the last qualifying dir, because each
     * loop pass overwrites sSDCardPath, and null when no dir qualifies.
     */
    private static String getSDCardPathString(Context context) {
        ArrayList<String> storagePaths = new ArrayList<String>();
        File path0 = null;
        String sSDCardPath = null;
        try {
            File[] listDownload = context.getExternalFilesDirs(null);
            if (listDownload != null) {
                for (File file : listDownload) {
                    // allow only SDCard
                    if (file.canWrite() && file.canRead()) {
                        String pathstring2 = file.getAbsolutePath();

                        // block internal storage
                        if (pathstring2.contains("emulated") || pathstring2.contains("self")) {
                        } else {
                            storagePaths.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }


        for (String s : storagePaths) {
            path0 = new File(s);
            // climb up out of the "Android" subfolders
            while (path0 != null && path0.getPath().contains("Android")) {
                if (path0.canRead() && path0.canWrite()) {
                }

                path0 = path0.getParentFile();
            }

            try {
                // Canonical form resolves symlinks; on IOException the climbed path is kept as is.
                path0 = path0.getCanonicalFile();
            } catch (IOException e) {
            }

            String sPath = path0.getPath();
            String sDownload = "/Download";

            // Only a non-empty root produces a result, so an empty path leaves the earlier value
            // in place.
            if (sPath != null && !"".equalsIgnoreCase(sPath)) {
                sSDCardPath = sPath + sDownload;
            }
        }

        return sSDCardPath;
    }

    /**
     * Wraps the string in a File and stays null when no removable dir qualified; the folder's
     * existence is not checked here, and getAppDataPath does that.
     */
    private static File getSDCardPath(Context context) {
        File path0 = null;

        String sSDCardPath = getSDCardPathString(context);
            try {
                if (sSDCardPath != null) path0 = new File(sSDCardPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

        return path0;

    }


    public static File getAppDataPath(Context context) {
        File folderRoot = getSDCardPath(context);

        // isDirectory is also false for a missing folder, so a volume without a Download folder
        // falls back to the public Downloads directory.
        if (folderRoot == null || !folderRoot.isDirectory()) {
            folderRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        if (folderRoot != null) {
            String sBaseFolderState2 = Environment.getExternalStorageState(folderRoot);

            boolean bIsFolderEmulated2 = Environment.isExternalStorageEmulated(folderRoot);

            boolean bIsFolderExternal2 = Environment.isExternalStorageRemovable(folderRoot);


            // reading SD card
            if (folderRoot != null && folderRoot.isDirectory()
                    && !bIsFolderEmulated2 && bIsFolderExternal2 && sBaseFolderState2.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
            ) {
                return folderRoot;
            }
        }

        return folderRoot;
    }

    /**
     * Builds <root>/card-scanner/image/<name>, or image_archive instead of image when bArchive is
     * true. Nothing is created, so callers must make the folder before writing to the file.
     */
    public static File getSavedImage(Context context, boolean bArchive, String imageFileName) {
        File dir = getAppDataPath(context);

        if (dir == null)
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        dir = new File(dir, !bArchive ? "card-scanner/image" : "card-scanner/image_archive");
        return new File(dir, imageFileName);
    }

    private static void debugDevicePaths(Context context) {
        File[] listFiles = context.getExternalFilesDirs(null);
        File[] listCache = context.getExternalCacheDirs();
        File[] listMedia = context.getExternalMediaDirs();
        File[] listObb = context.getObbDirs();
        File fdiStorage2 = null;
        String[] listDb = context.databaseList();
        if (listDb != null) {
            fdiStorage2 = context.getDatabasePath(listDb[0]);

        }

        File fdiData = context.getDataDir();


        File ftemp0 = Environment.getExternalStorageDirectory();
        File ftemp1 = Environment.getDataDirectory();
        File ftemp2 = Environment.getDownloadCacheDirectory();
        File ftemp3 = Environment.getRootDirectory();
        File ftemp4 = null;
        String ftemp4string = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            ftemp4 = Environment.getStorageDirectory();
            ftemp4string = ftemp4.getAbsolutePath();
        }
        File ftemp7 = Environment.getExternalStoragePublicDirectory(Environment.MEDIA_MOUNTED);
        String ftemp0string = ftemp0.getAbsolutePath();
        String ftemp1string = ftemp1.getAbsolutePath();
        String ftemp2string = ftemp2.getAbsolutePath();
        String ftemp3string = ftemp3.getAbsolutePath();

        String sBaseFolderState = Environment.getExternalStorageState();

        String sBaseFolderState2 = Environment.getExternalStorageState(ftemp0);

        boolean bIsFolderEmulated = Environment.isExternalStorageEmulated();

        boolean bIsFolderEmulated2 = Environment.isExternalStorageEmulated(ftemp0);

        boolean bIsFolderExternal = Environment.isExternalStorageRemovable();

        boolean bIsFolderExternal2 = Environment.isExternalStorageRemovable(ftemp0);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            boolean bIsFolderUncontrolled3 = Environment.isExternalStorageManager();

            boolean bIsFolderUncontrolled4 = Environment.isExternalStorageManager(ftemp0);
        }
    }
}
