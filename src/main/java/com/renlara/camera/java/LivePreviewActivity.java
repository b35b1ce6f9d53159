/*
 * Main camera screen: it asks for the runtime permissions and system settings it needs, builds a
 * CameraSource that feeds frames to an object detector and a text recogniser, and draws results on
 * an overlay with three status lines. Public methods let other code set the status text, change
 * zoom, save the latest recognised row and store the device configuration. A recognised row
 * becomes a TextRecord that is inserted into the local database through DbManager only when no
 * matching record exists. It is then posted to the server through ApiRequests once its saved image
 * is found. The camera is rebuilt and started in onResume, stopped in onPause and released, with
 * the database, in onDestroy.
 */
package com.renlara.camera.java;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.renlara.camera.CameraSource;
import com.renlara.camera.CameraSourcePreview;
import com.renlara.camera.Config;
import com.renlara.camera.ConfigConstants;
import com.renlara.camera.GraphicOverlay;
import com.renlara.camera.R;
import com.renlara.camera.VisionImageProcessor;
import com.renlara.camera.api.ApiRequests;
import com.renlara.camera.db.DbManager;
import com.renlara.camera.java.objectdetector.ObjectDetectorProcessor;
import com.renlara.camera.java.textdetector.FileUtils;
import com.renlara.camera.java.textdetector.TextRecognitionProcessor;
import com.renlara.camera.model.DeviceConfig;
import com.renlara.camera.model.TextRecord;
import com.renlara.camera.preference.PreferenceUtils;
import com.renlara.camera.preference.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Activity running object and text detection on a live camera feed. */
public final class LivePreviewActivity extends AppCompatActivity {

    private static final String TAG = "LivePreviewActivity";

    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's permission
     * prompt.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;


    /**
     * Every entry must be granted before the camera is built; hasPermissions checks them in this
     * order.
     */
    private static final String[] PERMISSION = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };


    /**
     * Built by createCameraSource, set back to null when starting it fails, and released in
     * onDestroy.
     */
    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;

    /**
     * Opened in onCreate, opened again by the save methods if still null, and closed in onDestroy.
     */
    private DbManager dbManager;
    private TextView textStatus;
    private TextView textStatus2;
    private TextView textStatus3;

    private ApiRequests apiRequest;

    /**
     * Ignored while no camera source exists; setZoomNext and getZoomValue below have no such check
     * and need the camera source to be created first.
     */
    public void setZoom(int zoomValue, boolean bSavePref) {
        if(cameraSource != null)
            cameraSource.setZoomValue(zoomValue,bSavePref);
    }

    public void setZoomNext() {
        cameraSource.setZoomNext();
    }

    public int getZoomValue() {
        return cameraSource.getZoomValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        Intent intent = getIntent();
        if(intent.hasExtra("uncaughtException")) {
            String uncaughtException_Msg = intent.getStringExtra("uncaughtException");
            Log.d(TAG,uncaughtException_Msg);

            FileUtils.writeLogToFile(uncaughtException_Msg, this);
        }

        dbManager = new DbManager(this);
        // Opening the database and counting records only log their outcome; a failure here does
        // not stop the activity from starting.
        try {
            dbManager = dbManager.open();
            List<TextRecord> recordList = dbManager.selectRecords("+");
            Log.e(TAG,"Records size in DB: "+recordList.size());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,e.getMessage());
        }

        apiRequest = ApiRequests.getInstance(this);

        setContentView(R.layout.activity_vision_live_preview);

        preview = findViewById(R.id.preview_view);
        if (preview == null) {
            Log.d(TAG, "Preview is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }

        textStatus = findViewById(R.id.textStatus);
        textStatus2 = findViewById(R.id.textStatus2);
        textStatus3 = findViewById(R.id.textStatus3);

        SeekBar seekBarZoom = findViewById(R.id.seekBarZoom);
        //IMPOSTO LO ZOOM SALVATO NELLE PREFERENZE
        seekBarZoom.setProgress(PreferenceUtils.getZoom(getApplicationContext()));
        seekBarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setZoom(progress, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ImageView settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(v -> {
            Intent intentSettings = new Intent(getApplicationContext(), SettingsActivity.class);
            intentSettings.putExtra(
                    "extra_launch_source",
                    SettingsActivity.LaunchSource.LIVE_PREVIEW);
            startActivity(intentSettings);
        });

        // On Android 11 and later, storage access needs the all-files permission; if the
        // app-specific settings page cannot be opened, the general list of apps is shown instead.
        // The activity does not wait for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // R = 30 Android 11 API Class: Build.VERSION_CODES

            // Check For Android 11, & permission of manage external storage (ALL_FILES_ACCESS)
            if (!Environment.isExternalStorageManager()) {
                // Store Permission check
                try {
                    // Store Permission not enabled, open dialog
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)); // Opening Setting page of manage external storage
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); // Opening setting page of list of all apps, for manage external storage
                }
            }
        }

        // Opens the overlay permission page whenever the app may not draw over other apps; setup
        // continues without waiting.
        if ( ! Settings.canDrawOverlays(getApplicationContext()) ) {
            Intent modesettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivity(modesettings);
        }

        // Checking for required permissions
        if (hasPermissions(this)) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION, REQUEST_CODE_PERMISSIONS);
        }

        // Keep screen on in videoview layout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Installed at the end of onCreate, so exceptions thrown earlier in this method still
        // reach the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new MainExceptionHandler(this, LivePreviewActivity.class));

    }

    /**
     * Reuses an existing camera source but builds new processors on each call, so onCreate
     * followed by onResume sets the processor list twice. The object detector is added to the list
     * before the text recogniser.
     */
    private void createCameraSource() {
        // If there's no existing cameraSource, create one.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }

        try {

            ArrayList<VisionImageProcessor> imageProcessorList = new ArrayList<>();
            Log.i(TAG, "Using Object Detector Processor");
            ObjectDetectorOptions objectDetectorOptions = PreferenceUtils.getObjectDetectorOptionsForLivePreview(this);
            imageProcessorList.add(new ObjectDetectorProcessor(this, false, false, objectDetectorOptions));
            imageProcessorList.add(new TextRecognitionProcessor(this, false, false, new TextRecognizerOptions.Builder().build()));

            cameraSource.setMachineLearningFrameProcessorList(imageProcessorList);
        } catch (RuntimeException e) {
            Log.e(TAG, "Can not create image processor.", e);
            Toast.makeText(
                            getApplicationContext(),
                            "Can not create image processor: " + e.getMessage(),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                // On failure, the camera source is released and cleared, so the next onResume
                // builds a fresh one.
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Runs on every return to the foreground and pairs with preview.stop() in onPause.
        if (hasPermissions(this)) {
            createCameraSource();
            startCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION, REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored; if any permission is still denied, nothing starts and
        // the next onResume asks again.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (hasPermissions(this)) {
                createCameraSource();
                startCameraSource();
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted, so true means all of them are
     * granted.
     */
    private static boolean hasPermissions(Context context) {
        for (String permission : PERMISSION) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (dbManager != null) {
            dbManager.close();
        }
    }

    /**
     * These setters change TextView text directly, so they must be called on the UI thread.
     */
    public void setTextStatus(String sStatus) {
        textStatus.setText(sStatus);
    }

    public void setTextStatus2(String sStatus) {
        textStatus2.setText(sStatus);
    }

    public void setTextStatus3(String sStatus) {
        textStatus3.setText(sStatus);
    }

    /**
     * Saves the latest recognised row only if no matching record is stored yet, then posts the new
     * record with its image. lastRow must follow the layout read by buildRecordFromList; rows with
     * fewer than eight entries are dropped there.
     */
    public void saveRecordOnDB(int row_count, List<String> lastRow) {
        String sPattern = "+";

        if(lastRow == null || lastRow.size() == 0) return;

        // Opens the database again if onCreate left no manager.
        if(dbManager==null){
            dbManager = new DbManager(this);
            try {
                dbManager = dbManager.open();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG,e.getMessage());
            }
        }

        TextRecord tmpRecord = buildRecordFromList(lastRow, sPattern);

        if(tmpRecord!=null) {
            //SALVO/AGGIORNO l'ULTIMO RECORD ELEMENTO SU DB
            TextRecord dbRecord = dbManager.selectRecord(tmpRecord, sPattern);
            //VERIFICO SE L'ELEMENTO DELLA LISTA E' GIA SALVATO SU DB
            boolean isAlreadySavedOnDB = (dbRecord != null);
            //SE L'ELEMENTO NON E' GIA SALVATO SU DB
            if (!isAlreadySavedOnDB) {
                //SALVO IL RECORD SU DB
                tmpRecord.setIsExported(false);
                // The record is read back after a successful insert, so newRecord carries the
                // stored fields, including the image name used to find the photo.
                long result = dbManager.insertRecord(tmpRecord);

                //RECUPERO IMMAGINE E INVIO TRAMITE API NUOVO RECORD AL SERVER
                TextRecord newRecord  = (result > 0) ?  dbManager.selectRecord(tmpRecord, sPattern) : null;
                // When the insert fails, getSavedImage receives a null file name; the post below
                // needs both a found file and a stored record that is not yet exported.
                File photoFileResult  =  getSavedImage(this,false, (newRecord!= null) ? newRecord.getImageName(): null);

                if(photoFileResult !=null && newRecord!=null && !newRecord.isExported())
                    apiRequest.postSingleResultAsync(newRecord, photoFileResult);
            }
        }
    }

    private TextRecord buildRecordFromList(List<String> lastRow, String sPattern) {
        // Expected order: start time and end time as long values, start date, end date, label key,
        // actual value, occurrence count as an int, and image name. Fewer than eight entries give
        // null, extra entries are ignored, and a non-numeric time or count throws
        // NumberFormatException.
        if(lastRow.size() < 8)
            return null;

        String sID = PreferenceUtils.getDeviceID(this);
        // With no stored device ID, each record gets a new random UUID, so records from the same
        // unactivated device carry different IDs.
        if (sID == null || "".equalsIgnoreCase(sID)) sID = UUID.randomUUID().toString();

        TextRecord resultRow = new TextRecord.Builder()
                .setDeviceId(sID)
                .setTimeStart(Long.parseLong(lastRow.get(0)))
                .setTimeEnd(Long.parseLong(lastRow.get(1)))
                .setDateStart(lastRow.get(2),sPattern)
                .setDateEnd(lastRow.get(3),sPattern)
                .setLabelKey(lastRow.get(4))
                .setActualValue(lastRow.get(5))
                .setOccurrenceCount(Integer.parseInt(lastRow.get(6)))
                .setImageName(lastRow.get(7))
                .build();

        return resultRow;
    }

    public File getSavedImage(Context context, boolean bOnArchive, String imageFileName) {
        return FileUtils.getSavedImage(context, bOnArchive, imageFileName);
    }

    /**
     * Builds a default config and inserts it. Because device_id is unique with REPLACE in the
     * config table, repeated calls keep one row per device ID. It then logs every stored config.
     */
    public void saveConfigOnDB() {
        if(dbManager==null){
            dbManager = new DbManager(this);
            try {
                dbManager = dbManager.open();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG,e.getMessage());
            }
        }

        DeviceConfig dbConfig = buildDeviceConfig();
        if(dbConfig!=null) {
            //SALVO/AGGIORNO LA CONFIGURAZIONE SU DB
            dbManager.insertConfig(dbConfig);
        }

        List<DeviceConfig> cfgList = dbManager.selectConfigs();

        // Logs the list size together with each config, once per row.
        if(cfgList.size() > 0) {
            for (DeviceConfig cfg : cfgList) {
                Log.e(TAG, "DeviceConfigs size in DB: " + cfgList.size() + "\nDEVICE CONFIGS:\n" + cfg.toString() + "\n");
            }
        }

    }

    /**
     * Most values come from Config.getDefaultConfig(); the order, position, keywords and zoom
     * frame step are fixed here.
     */
    private DeviceConfig buildDeviceConfig() {
        Config config = Config.getDefaultConfig();
        String sID = PreferenceUtils.getDeviceID(this);
        // The same random-UUID fallback applies, so an unactivated device adds a new config row on
        // each call instead of replacing the previous one.
        if (sID == null || "".equalsIgnoreCase(sID)) sID = UUID.randomUUID().toString();

        DeviceConfig cfg = new DeviceConfig.Builder()
                .setDeviceId(sID)
                .setDeviceOrder(0)
                .setDevicePosId(ConfigConstants.DEVICE_POS_ID_LEFT)
                .setDevicePos(ConfigConstants.DEVICE_POS_LEFT)

                .setKwdMatchPercent(config.getKeywordMatchPercentage())
                .setKeywords("LA-FA/D")
                .setMaxDaysInBackup(config.getMaxDaysInBackup())
                .setPatternRegEx(config.getPatternRegEx())
                .setWriteArchiveOnFrames(config.getWriteArchiveOnFrames())
                .setWriteOnFrames(config.getWriteOnFrames())
                .setWriteOnMinOccurrence(config.getWriteOnMinOccurrence())
                .setZoomFramesStep(0)
                .setZoomPercentage(config.getZoomPercentage())
                .setZoomStepPercentage(config.getZoomStepPercentage())
                .setZoomSteps(config.getZoomSteps())
                .build();

        return cfg;
    }

}
