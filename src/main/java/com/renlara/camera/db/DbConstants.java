/*
 * Holds the table and column names shared by the SQL schema in DbHelper, so the CREATE statements
 * and any code that reads or writes rows refer to the same identifiers.
 */
package com.renlara.camera.db;

public class DbConstants {
    /**
     * Columns of the record table; each row keeps one recognised value with its start and end
     * time, occurrence count, export flag and the name of its saved image.
     */
    public static final String TABLE_NAME_RECORD = "record";
    /**
     * FIELD_ID and FIELD_DEVICE_ID are reused as columns of both tables.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_DEVICE_ID = "device_id";
    public static final String FIELD_TSTAMP_START = "timestamp_start";
    public static final String FIELD_TSTAMP_END = "timestamp_end";
    public static final String FIELD_DATE_START = "date_start";
    public static final String FIELD_DATE_END = "date_end";
    public static final String FIELD_LABEL_KEY = "label_key";
    public static final String FIELD_ACTUAL_VALUE = "actual_value";
    public static final String FIELD_OCCURR_COUNT = "occurrence_count";
    public static final String FIELD_IS_EXPORTED = "is_exported";
    public static final String FIELD_IMG_NAME = "image_name";

    /**
     * Columns of the config table; DbHelper makes device_id unique there, so each device ID keeps
     * a single configuration row.
     */
    public static final String TABLE_NAME_CONFIG = "config";
    public static final String FIELD_DEVICE_ORDER = "device_order";
    public static final String FIELD_DEVICE_POS_ID = "device_pos_id";
    public static final String FIELD_DEVICE_POS = "device_pos";
    public static final String FIELD_KWD_MATCH_PERCENT = "kwd_match_percent";
    public static final String FIELD_KEYWORDS = "keywords";
    public static final String FIELD_MAX_DD_IN_BACKUP = "max_dd_in_backup";
    public static final String FIELD_PATTERN_REGEX = "pattern_regex";
    public static final String FIELD_WRITE_ARCHIVE_ON_FRAMES = "write_arch_on_frames";
    public static final String FIELD_WRITE_ON_FRAMES = "write_on_frames";
    public static final String FIELD_WRITE_ON_MIN_OCCURRENCE = "write_on_min_occurrence";
    public static final String FIELD_ZOOM_FRAMES_STEP = "zoom_frames_step";
    public static final String FIELD_ZOOM_PERCENTAGE = "zoom_percentage";
    public static final String FIELD_ZOOM_STEP_PERCENT = "zoom_step_percent";
    public static final String FIELD_ZOOM_STEPS = "zoom_steps";

    /**
     * Same value as the "+" pattern string that LivePreviewActivity passes to DbManager and to the
     * TextRecord builder.
     */
    public static final String STRING_PATTERN_PLUS = "+";

}
