/*
 * Creates and upgrades the SQLite database that holds the record and config tables, and hands out
 * one shared helper through getInstance. The table definitions are assembled from the DbConstants
 * names. SQLiteOpenHelper calls onCreate when the database file is first created and onUpgrade
 * when DB_VERSION is higher than the stored version, which rebuilds both tables from scratch.
 */
package com.renlara.camera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "RenlaraDB.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops both tables with all
     * their rows before recreating them.
     */
    private static final int DB_VERSION = 1;

    /**
     * Lazily created by getInstance; the public constructor still allows separate helpers to be
     * built outside it.
     */
    private static DbHelper sInstance;

    /**
     * The UNIQUE clause with ON CONFLICT REPLACE means inserting a row with the same label key,
     * actual value and image name deletes the old row and adds the new one with a fresh _id
     * instead of failing. Rows with NULL in any of those three columns never collide, since SQLite
     * treats NULLs as distinct. is_exported accepts only 0 or 1.
     */
    private static final String CREATE_TABLE_RECORD = "CREATE TABLE IF NOT EXISTS " + DbConstants.TABLE_NAME_RECORD + " ( "
            + DbConstants.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DbConstants.FIELD_DEVICE_ID + " TEXT NOT NULL, "
            + DbConstants.FIELD_TSTAMP_START + " INTEGER, "
            + DbConstants.FIELD_TSTAMP_END + " INTEGER, "
            + DbConstants.FIELD_DATE_START + " TEXT, "
            + DbConstants.FIELD_DATE_END + " TEXT, "
            + DbConstants.FIELD_LABEL_KEY + " TEXT, "
            + DbConstants.FIELD_ACTUAL_VALUE + " TEXT, "
            + DbConstants.FIELD_OCCURR_COUNT + " INTEGER, "
            + DbConstants.FIELD_IS_EXPORTED + " INTEGER CHECK ("+ DbConstants.FIELD_IS_EXPORTED + " IN (0,1)), "
            + DbConstants.FIELD_IMG_NAME + " TEXT, "
            + "UNIQUE("+ DbConstants.FIELD_LABEL_KEY + "," + DbConstants.FIELD_ACTUAL_VALUE + "," + DbConstants.FIELD_IMG_NAME + ") ON CONFLICT REPLACE)";

    /**
     * UNIQUE on device_id with REPLACE: inserting a config for an existing device ID replaces the
     * previous row rather than adding a second one.
     */
    private static final String CREATE_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS " + DbConstants.TABLE_NAME_CONFIG + " ( "
            + DbConstants.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DbConstants.FIELD_DEVICE_ID + " TEXT NOT NULL, "
            + DbConstants.FIELD_DEVICE_ORDER + " INTEGER, "
            + DbConstants.FIELD_DEVICE_POS_ID + " INTEGER, "
            + DbConstants.FIELD_DEVICE_POS + " TEXT, "
            + DbConstants.FIELD_KWD_MATCH_PERCENT + " REAL, "
            + DbConstants.FIELD_KEYWORDS + " TEXT, "
            + DbConstants.FIELD_MAX_DD_IN_BACKUP + " INTEGER, "
            + DbConstants.FIELD_PATTERN_REGEX + " TEXT, "
            + DbConstants.FIELD_WRITE_ARCHIVE_ON_FRAMES + " INTEGER, "
            + DbConstants.FIELD_WRITE_ON_FRAMES + " INTEGER, "
            + DbConstants.FIELD_WRITE_ON_MIN_OCCURRENCE + " INTEGER, "
            + DbConstants.FIELD_ZOOM_FRAMES_STEP + " INTEGER, "
            + DbConstants.FIELD_ZOOM_PERCENTAGE + " INTEGER, "
            + DbConstants.FIELD_ZOOM_STEP_PERCENT + " INTEGER, "
            + DbConstants.FIELD_ZOOM_STEPS + " INTEGER, "
            + "UNIQUE("+ DbConstants.FIELD_DEVICE_ID + ") ON CONFLICT REPLACE)";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the application context
     * is kept so the shared helper does not hold on to an activity.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE_RECORD);
            Log.d("Database", "Table "+DbConstants.TABLE_NAME_RECORD+" created successfully.");
            db.execSQL(CREATE_TABLE_CONFIG);
            Log.d("Database", "Table "+DbConstants.TABLE_NAME_CONFIG+" created successfully.");
        } catch (Exception e) {
            Log.e("DatabaseError", "Error creating table: " + e.getMessage());
            // Rethrown after logging so the database open fails instead of carrying on with
            // missing tables.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored record and configuration; nothing is migrated to the new
        // schema.
        db.execSQL("DROP TABLE IF EXISTS "+DbConstants.TABLE_NAME_RECORD);
        db.execSQL("DROP TABLE IF EXISTS "+DbConstants.TABLE_NAME_CONFIG);
        onCreate(db);
    }

}
