/*
 * Holds the scanner's tunable settings (keywords, number pattern, backup retention, zoom, match
 * and write thresholds) and stores them as JSON in a card-scanner folder. loadConfig reads
 * config.json with Gson. When the file is missing it writes and returns getDefaultConfig; when the
 * file is empty or can't be parsed it deletes the file and retries, which lands in the
 * missing-file branch. saveConfig serialises the whole object and replaces the file. Both methods
 * fall back to the public Downloads directory when given null and create the folder if it is
 * absent.
 */
package com.renlara.camera;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.renlara.camera.java.textdetector.FileUtils;

import java.io.File;
import java.util.HashSet;

public class Config {
    private static final String TAG = "Config";

    // lista di keywords da verificare
    private HashSet<String> keywords;
    // pattern per estrarre un numero
    private String patternRegEx;
    // numero massimo di giorni da conservare la cartella backup
    private int maxDaysInBackup;
    private int zoomPercentage;
    // steps dello zoom factor
    private int zoomSteps;
    // percentale per zoom digitale
    private int zoomStepPercentage;

    private int writeOnMinOccurrence;

    // percentuale di match tra keywords lette e set delle keywords in config
    private float keywordMatchPercentage;

    // quanti frames processo prima di scrivere il file
    private int writeOnFrames;

    // ogni quanti frames dobbiamo archiviare i file di log
    private int writeArchiveOnFrames;

    /**
     * Private so instances come only from getDefaultConfig or from Gson. Gson uses this no-arg
     * constructor, so any field absent from the JSON stays 0, 0.0 or null rather than taking the
     * value set in getDefaultConfig.
     */
    private Config() {}

    public int getZoomPercentage() {
        return zoomPercentage;
    }

    public void setZoomPercentage(int zoomPercentage) {
        this.zoomPercentage = zoomPercentage;
    }

    public int getZoomSteps() {
        return zoomSteps;
    }

    public void setZoomSteps(int zoomSteps) {
        this.zoomSteps = zoomSteps;
    }

    public int getZoomStepPercentage() {
        return zoomStepPercentage;
    }

    public void setZoomStepPercentage(int zoomStepPercentage) {
        this.zoomStepPercentage = zoomStepPercentage;
    }

    public float getKeywordMatchPercentage() {
        return keywordMatchPercentage;
    }

    public void setKeywordMatchPercentage(float keywordMatchPercentage) {
        this.keywordMatchPercentage = keywordMatchPercentage;
    }

    public int getWriteArchiveOnFrames() {
        return writeArchiveOnFrames;
    }

    public void setWriteArchiveOnFrames(int writeArchiveOnFrames) {
        this.writeArchiveOnFrames = writeArchiveOnFrames;
    }

    public int getWriteOnFrames() {
        return writeOnFrames;
    }

    public void setWriteOnFrames(int writeOnFrames) {
        this.writeOnFrames = writeOnFrames;
    }

    public void setKeywords(HashSet<String> value) {
        this.keywords = value;
    }

    public void setPatternRegEx(String value) {
        this.patternRegEx = value;
    }

    public void setMaxDaysInBackup(int value) {
        this.maxDaysInBackup = value;
    }

    public String getPatternRegEx() {
        return patternRegEx;
    }

    public int getMaxDaysInBackup() {
        return maxDaysInBackup;
    }

    public HashSet<String> getKeywords() {
        return keywords;
    }

    public int getWriteOnMinOccurrence() {
        return writeOnMinOccurrence;
    }

    public void setWriteOnMinOccurrence(int writeOnMinOccurrence) {
        this.writeOnMinOccurrence = writeOnMinOccurrence;
    }

    /* metodi static */
    public static Config getDefaultConfig() {
        HashSet<String> keywords = new HashSet<>(1);
        keywords.add("");
        keywords.add("LA-FA/D");

        Config cfg = new Config();
        cfg.setKeywords(keywords);
        // Matches a whole run of five or six digits between word boundaries: for example 123456 in
        // "ID 123456", but nothing inside 1234567.
        cfg.setPatternRegEx("\\b\\d{5,6}\\b");
        cfg.setMaxDaysInBackup(10);
        cfg.setZoomPercentage(0);
        cfg.setZoomSteps(2);
        cfg.setZoomStepPercentage(10);
        // Stored as a fraction, so 0.8 means 80 percent, while zoomStepPercentage uses whole
        // numbers such as 10.
        cfg.setKeywordMatchPercentage(0.8f);
        cfg.setWriteOnMinOccurrence(8);
        cfg.setWriteOnFrames(15);
        cfg.setWriteArchiveOnFrames(1000);

        return cfg;
    }

    /**
     * fileDir may be null, in which case the public Downloads directory is used as the parent of
     * card-scanner.
     */
    public static Config loadConfig(File fileDir) {
        Config config = null;

        if (fileDir == null) {
            fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        File workspaceDir = new File(fileDir, "card-scanner");

        if (!workspaceDir.exists()) {
            Log.d(TAG, "Creating working directory: " + workspaceDir.getAbsolutePath());
            workspaceDir.mkdir();
        }

        File configFile = new File(workspaceDir, "config.json");
        Gson gson = new Gson();

        if (configFile.exists()) {
            // config esiste, leggo da file
            String json = FileUtils.readFileAsString(configFile);

            // An empty file is handled like an unreadable one: config stays null and the block
            // below rebuilds the file.
            if (json == null || json.length() == 0) {
                Log.w(TAG, "Config file is empty");
            } else {
                try {
                    // Parse exceptions such as malformed JSON are caught and logged here. A JSON
                    // literal null also leaves config null.
                    config = gson.fromJson(json, Config.class);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to read config.", ex);
                }
            }

            if (config == null) {
                // non riesco a leggere config, cancello e ricreo file con config default
                configFile.delete();
                // After the delete, the recursive call finds no file, so it takes the else branch,
                // writes the defaults and returns them.
                config = loadConfig(fileDir);
            }

        } else {
            // config.json non esiste, lo creo ex-novo
            Config defaultConfig = getDefaultConfig();
            // Saving before returning means the next load reads these values from disk instead of
            // regenerating them.
            saveConfig(defaultConfig, fileDir);
            config = defaultConfig;
        }

        return config;
    }

    /**
     * Serialises every field of config, then removes any existing config.json before writing the
     * new text through FileUtils.
     */
    public static void saveConfig(Config config, File fileDir) {
        Gson gson = new Gson();
        String json = gson.toJson(config);

        if (fileDir == null) {
            fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        File workspaceDir = new File(fileDir, "card-scanner");

        if (!workspaceDir.exists()) {
            workspaceDir.mkdir();
        }

        File configFile = new File(workspaceDir, "config.json");
        if (configFile.exists()) {
            configFile.delete();
        }

        FileUtils.writeToFile(configFile, json);
    }
}
