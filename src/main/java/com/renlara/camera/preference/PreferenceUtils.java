package com.renlara.camera.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.renlara.camera.R;

/** Utility class to read and save the app's preferences (default shared preferences). */
public class PreferenceUtils {

    private PreferenceUtils() {}

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Saves a string under the preference key named by the string resource {@code keyResId}. */
    public static void saveString(Context context, int keyResId, String value) {
        getPreferences(context).edit().putString(context.getString(keyResId), value).apply();
    }

    private static String getString(Context context, int keyResId) {
        return getPreferences(context).getString(context.getString(keyResId), null);
    }

    /** Saved device ID, or null when none was saved. */
    public static String getDeviceID(Context context) {
        return getString(context, R.string.pref_key_device_id);
    }

    /** Saved device key, or null when none was saved. */
    public static String getDeviceKey(Context context) {
        return getString(context, R.string.pref_key_device_key);
    }

    /** Saved device name, or null when none was saved. */
    public static String getDeviceName(Context context) {
        return getString(context, R.string.pref_key_device_name);
    }

    /** Saved zoom percentage (stored as a string), 0 when none was saved. */
    public static int getZoom(Context context) {
        return Integer.parseInt(getPreferences(context).getString(context.getString(R.string.pref_key_zoom), "0"));
    }

    /** Object detector options for the live preview, in stream mode, as the settings say. */
    public static ObjectDetectorOptions getObjectDetectorOptionsForLivePreview(Context context) {
        SharedPreferences preferences = getPreferences(context);
        boolean enableMultipleObjects = preferences.getBoolean(
                context.getString(R.string.pref_key_live_preview_object_detector_enable_multiple_objects), false);
        boolean enableClassification = preferences.getBoolean(
                context.getString(R.string.pref_key_live_preview_object_detector_enable_classification), false);

        ObjectDetectorOptions.Builder builder = new ObjectDetectorOptions.Builder()
                .setDetectorMode(ObjectDetectorOptions.STREAM_MODE);
        if (enableMultipleObjects) {
            builder.enableMultipleObjects();
        }
        if (enableClassification) {
            builder.enableClassification();
        }
        return builder.build();
    }

    public static boolean shouldGroupRecognizedTextInBlocks(Context context) {
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_key_group_recognized_text_in_blocks), true);
    }

    public static boolean showLanguageTag(Context context) {
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_key_show_language_tag), false);
    }
}
