/*
 * Wraps the app's SQLite tables record and config in create, read, update and delete calls that
 * map rows to and from TextRecord and DeviceConfig objects. open() fetches the shared helper from
 * DbHelper.getInstance, and it must run before any other method, since each one dereferences
 * dbHelper. Every call asks the helper for a readable or writable handle itself rather than
 * keeping one, writes run inside a transaction, and most methods close the handle in a finally
 * block. Errors raised inside the try blocks are caught and logged, and the caller then gets a
 * default result such as 0, null, false or an empty list.
 */
package com.renlara.camera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renlara.camera.model.DeviceConfig;
import com.renlara.camera.model.TextRecord;

import java.util.ArrayList;
import java.util.List;

public class DbManager
{
    /**
     * Log tag used by every error and diagnostic message below.
     */
    private static final String TAG = DbManager.class.getSimpleName();
    /**
     * Holds the last handle fetched by the read methods, deleteRecord, deleteRecords and
     * deleteConfigs. insertRecord, updateRecord and insertConfig declare a local variable of the
     * same name instead, so this field holds only what the most recent of the other calls stored.
     */
    private SQLiteDatabase database;
    /**
     * Null until open() runs. Every data method dereferences it, and isOpen() tests only this
     * reference.
     */
    private DbHelper dbHelper;
    /**
     * Kept so open() can hand it to DbHelper.getInstance.
     */
    private Context context;

    public DbManager(Context context)
    {
        this.context = context;
    }

    /**
     * Only fetches the shared helper, without opening any database handle. It returns this so
     * construction and opening can be chained, as in new DbManager(ctx).open().
     */
    public DbManager open() throws SQLException
    {
        this.dbHelper = DbHelper.getInstance(context);
        return this;
    }

    /**
     * Delegates to the helper, so it throws NullPointerException if open() was never called.
     */
    public void close()
    {
        dbHelper.close();
    }

    /**
     * True once open() has stored a helper. It stays true after close(), because close() does not
     * clear dbHelper.
     */
    public boolean isOpen()
    {
        return dbHelper != null;
    }

    /**
     * Writes one TextRecord as a row of record inside its own transaction. It returns 1 once
     * insertWithOnConflict returns without throwing, and 0 otherwise. The row id that call returns
     * is never read, so res reflects only that no exception was thrown.
     */
    public long insertRecord(TextRecord textRecord)
    {
        long res = 0;
        // Fetched before the try, so a failure to open the database propagates to the caller
        // instead of being logged.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("device_id", textRecord.getDeviceId());
            values.put("timestamp_start", textRecord.getTimeStart());
            values.put("timestamp_end", textRecord.getTimeEnd());
            values.put("date_start", textRecord.getDateStart());
            values.put("date_end", textRecord.getDateEnd());
            values.put("label_key", textRecord.getLabelKey());
            values.put("actual_value", textRecord.getActualValue());
            values.put("occurrence_count", textRecord.getOccurrenceCount());
            // Booleans are stored as 1 or 0, and the select methods turn them back with == 1.
            values.put("is_exported", textRecord.isExported()?1:0);
            values.put("image_name", textRecord.getImageName());
            // With CONFLICT_REPLACE, if the new row collides with a unique constraint of the
            // table, the existing row is removed and this one takes its place instead of the
            // insert failing.
            database.insertWithOnConflict("record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            res++;
            // Only reached when the insert did not throw. Without it, endTransaction in finally
            // rolls the insert back.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to add records to database");
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to add records to database");
        } finally {
            // Runs on every path, committing or rolling back, before the handle is closed.
            database.endTransaction();
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return res;
    }

    /**
     * Looks up rows whose image_name equals that of the given record; no other field of the
     * argument is used. The loop overwrites res on each row, so with several matches the last row
     * the cursor returns wins, and with none the result is null. pattern goes to the date setters,
     * which read date_start and date_end with it.
     */
    public TextRecord selectRecord(TextRecord textRecord, String pattern)
    {
        TextRecord res = null;
        String selectQuery = "SELECT  * FROM record WHERE image_name = ?";
        database = dbHelper.getReadableDatabase();
        // The image name is bound as a ? argument, so it is never spliced into the SQL text.
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(textRecord.getImageName())});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TextRecord record = new TextRecord();
                        // getColumnIndexOrThrow throws IllegalArgumentException for a missing
                        // column. That lands in the generic catch, leaving res as it was before
                        // that row.
                        record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        record.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
                        record.setTimeStart(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_start")));
                        record.setTimeEnd(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_end")));
                        record.setDateStart(cursor.getString(cursor.getColumnIndexOrThrow("date_start")), pattern);
                        record.setDateEnd(cursor.getString(cursor.getColumnIndexOrThrow("date_end")), pattern);
                        record.setLabelKey(cursor.getString(cursor.getColumnIndexOrThrow("label_key")));
                        record.setActualValue(cursor.getString(cursor.getColumnIndexOrThrow("actual_value")));
                        record.setOccurrenceCount(cursor.getInt(cursor.getColumnIndexOrThrow("occurrence_count")));
                        record.setIsExported(cursor.getInt(cursor.getColumnIndexOrThrow("is_exported")) == 1);
                        record.setImageName(cursor.getString(cursor.getColumnIndexOrThrow("image_name")));
                        res = record;
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get textRecords from database");
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get textRecords from database");
                e.printStackTrace();
            } finally {
                // Only the cursor is closed here. Unlike most other methods, this one leaves the
                // handle stored in the field open.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return res;
    }

    /**
     * Reads every row of record, in whatever order SQLite returns, using the same column mapping
     * as selectRecord. An error part way through is logged and the rows built so far are still
     * returned, so the list may be partial. An empty table gives an empty list.
     */
    public List<TextRecord> selectRecords(String pattern)
    {
        List<TextRecord> textRecordsList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM record";
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TextRecord record = new TextRecord();
                        record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        record.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
                        record.setTimeStart(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_start")));
                        record.setTimeEnd(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_end")));
                        record.setDateStart(cursor.getString(cursor.getColumnIndexOrThrow("date_start")), pattern);
                        record.setDateEnd(cursor.getString(cursor.getColumnIndexOrThrow("date_end")), pattern);
                        record.setLabelKey(cursor.getString(cursor.getColumnIndexOrThrow("label_key")));
                        record.setActualValue(cursor.getString(cursor.getColumnIndexOrThrow("actual_value")));
                        record.setOccurrenceCount(cursor.getInt(cursor.getColumnIndexOrThrow("occurrence_count")));
                        record.setIsExported(cursor.getInt(cursor.getColumnIndexOrThrow("is_exported")) == 1);
                        record.setImageName(cursor.getString(cursor.getColumnIndexOrThrow("image_name")));
                        textRecordsList.add(record);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get textRecords from database");
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get textRecords from database");
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return textRecordsList;
    }

    /**
     * Returns the first column of the single row where whereCol equals whereValue, or 0 if none
     * matches or an error is caught. For example, tableName "record", whereCol "_id" and
     * whereValue 5 build SELECT * FROM record WHERE _id=5 ORDER BY _id DESC LIMIT 1. If that row
     * exists, res becomes its column 0, which with SELECT * is the table's first column.
     */
    public long getRecordWhere(String tableName, String whereCol, int whereValue)
    {
        long res = 0;
        // Table and column names are concatenated into the SQL text, so callers must pass valid
        // identifiers. A bad name makes rawQuery throw before the try, outside the catch blocks.
        String selectQuery = "SELECT *  FROM " + tableName + " WHERE " + whereCol + "=" + whereValue + " ORDER BY " + whereCol + " DESC LIMIT 1";
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // LIMIT 1 allows at most one row, so this body runs zero times or once.
                        res = cursor.getLong(0);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get record of: " + whereCol + " from table: " + tableName);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get record of: " + whereCol + " from table: " + tableName);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
        } else if (database != null && database.isOpen()) {
            database.close();
        }
        // Logged on every call, including when the result is 0.
        Log.e(TAG, "DATABASE getLastWhere(): " + res);
        return res;
    }

    /**
     * Returns rows of tableName sorted ascending by colName and mapped as TextRecord. The table
     * must therefore have the record columns; otherwise the first row fails getColumnIndexOrThrow
     * and an empty list comes back. A positive limit caps the count, so limit 10 appends LIMIT 10.
     * Zero or a negative limit takes the else branch and returns all rows.
     */
    public List<TextRecord> getRecordsWithLimit(String tableName, String colName, int limit, String pattern)
    {
        List<TextRecord> textRecordsList = new ArrayList<>();
        String selectQuery;
        if (limit > 0) {
            selectQuery = "SELECT * FROM " + tableName + " ORDER BY " + colName + " ASC LIMIT " + limit;
        } else {
            selectQuery = "SELECT * FROM " + tableName + " ORDER BY " + colName + " ASC ";
        }
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TextRecord record = new TextRecord();
                        record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        record.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
                        record.setTimeStart(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_start")));
                        record.setTimeEnd(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_end")));
                        record.setDateStart(cursor.getString(cursor.getColumnIndexOrThrow("date_start")), pattern);
                        record.setDateEnd(cursor.getString(cursor.getColumnIndexOrThrow("date_end")), pattern);
                        record.setLabelKey(cursor.getString(cursor.getColumnIndexOrThrow("label_key")));
                        record.setActualValue(cursor.getString(cursor.getColumnIndexOrThrow("actual_value")));
                        record.setOccurrenceCount(cursor.getInt(cursor.getColumnIndexOrThrow("occurrence_count")));
                        record.setIsExported(cursor.getInt(cursor.getColumnIndexOrThrow("is_exported")) == 1);
                        record.setImageName(cursor.getString(cursor.getColumnIndexOrThrow("image_name")));
                        textRecordsList.add(record);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get record with limit: " + limit + " from table: " + tableName);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get record with limit: " + limit + " from table: " + tableName);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
        } else if (database != null && database.isOpen()) {
            database.close();
        }
        // Logs the number of rows built. This is smaller than the table when limit cut the result
        // or an error stopped the loop.
        Log.e(TAG, "DATABASE getRecordsWithLimit(): " + textRecordsList.size());
        return textRecordsList;
    }


    /**
     * Changes only is_exported on the row matching both the record's _id and its image_name,
     * leaving every other column alone. Returns true only when at least one row was updated; no
     * match, or any error inside the try, yields false.
     */
    public boolean updateRecord(TextRecord textRecord)
    {
        boolean isOperationSuccessful = false;
        // Declared outside the try as null so finally can tell whether a handle was ever obtained.
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("is_exported", textRecord.isExported() ? 1 : 0);
            String selection = "_id = ? AND image_name = ?";
            String[] selectionArgs = {
                    String.valueOf(textRecord.getId()),
                    textRecord.getImageName()
            };

            int updatedRows = database.update("record", values, selection, selectionArgs);
            // With zero rows matched, the transaction is never marked successful, so
            // endTransaction rolls it back. That changes nothing, since nothing was written.
            if (updatedRows > 0) {
                database.setTransactionSuccessful();
                isOperationSuccessful = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to update record with value: " + textRecord.toString() + " - Image name: " + textRecord.getImageName());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to update record with value: " + textRecord.toString() + " - Image name: " + textRecord.getImageName());
        } finally {
            // Skipped when getWritableDatabase threw and database is still null.
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
        return isOperationSuccessful;
    }

    /**
     * Removes the rows matching both the _id and the image_name of the record and returns the
     * count that delete reports. A null record returns 0 before any database is opened.
     */
    public long deleteRecord(TextRecord textRecord)
    {
        if (textRecord == null) return 0;
        long res = 0;
        database = dbHelper.getWritableDatabase();
        String selection = "_id = ? AND image_name = ?";
        String[] selectionArgs = {
                String.valueOf(textRecord.getId()),
                textRecord.getImageName()
        };
        // getWritableDatabase sits outside the try, so a failure to open the database propagates
        // instead of being logged.
        database.beginTransaction();
        try {
            res = database.delete("record", selection,selectionArgs);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to delete records from database");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to delete records from database");
        } finally {
            database.endTransaction();
            database.close();
        }
        return res;
    }

    /**
     * Empties the record table in one transaction. A where clause of "1" is true for every row, so
     * delete returns the number of rows removed, which is 0 for an empty table or when the delete
     * throws.
     */
    public long deleteRecords()
    {
        long res = 0;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            res = database.delete("record", "1", null);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to delete records from database");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to delete records from database");
        } finally {
            database.endTransaction();
            database.close();
        }
        return res;
    }

    /**
     * Stores one DeviceConfig as a row of config, with the same transaction, conflict and return
     * rules as insertRecord.
     */
    public long insertConfig(DeviceConfig deviceConfig)
    {
        long res = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("device_id", deviceConfig.getDeviceId());
            values.put("device_order", deviceConfig.getDeviceOrder());
            values.put("device_pos_id", deviceConfig.getDevicePosId());
            values.put("device_pos", deviceConfig.getDevicePos());
            values.put("kwd_match_percent", deviceConfig.getKwdMatchPercent());
            values.put("keywords", deviceConfig.getKeywords());
            // The column name and getter differ: max_dd_in_backup holds getMaxDaysInBackup(), and
            // selectConfigs reads it back into setMaxDaysInBackup.
            values.put("max_dd_in_backup", deviceConfig.getMaxDaysInBackup());
            values.put("pattern_regex", deviceConfig.getPatternRegEx());
            values.put("write_arch_on_frames", deviceConfig.getWriteArchiveOnFrames());
            values.put("write_on_frames", deviceConfig.getWriteOnFrames());
            values.put("write_on_min_occurrence", deviceConfig.getWriteOnMinOccurrence());
            values.put("zoom_frames_step", deviceConfig.getZoomFramesStep());
            values.put("zoom_percentage", deviceConfig.getZoomPercentage());
            values.put("zoom_step_percent", deviceConfig.getZoomStepPercentage());
            values.put("zoom_steps", deviceConfig.getZoomSteps());
            database.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            res++;
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to add deviceConfig to database");
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to add deviceConfig to database");
        } finally {
            database.endTransaction();
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return res;
    }

    /**
     * Reads all rows of config into DeviceConfig objects, in SQLite's default order.
     * kwd_match_percent is read with getDouble and the other numeric settings with getInt, while
     * device_id, device_pos, keywords and pattern_regex come back as strings. After an error, the
     * configs built before it are still returned.
     */
    public List<DeviceConfig> selectConfigs()
    {
        List<DeviceConfig> deviceConfigList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM config";
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DeviceConfig deviceConfig = new DeviceConfig();
                        deviceConfig.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        deviceConfig.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("device_id")));
                        deviceConfig.setDeviceOrder(cursor.getInt(cursor.getColumnIndexOrThrow("device_order")));
                        deviceConfig.setDevicePosId(cursor.getInt(cursor.getColumnIndexOrThrow("device_pos_id")));
                        deviceConfig.setDevicePos(cursor.getString(cursor.getColumnIndexOrThrow("device_pos")));
                        deviceConfig.setKwdMatchPercent(cursor.getDouble(cursor.getColumnIndexOrThrow("kwd_match_percent")));
                        deviceConfig.setKeywords(cursor.getString(cursor.getColumnIndexOrThrow("keywords")));
                        deviceConfig.setMaxDaysInBackup(cursor.getInt(cursor.getColumnIndexOrThrow("max_dd_in_backup")));
                        deviceConfig.setPatternRegEx(cursor.getString(cursor.getColumnIndexOrThrow("pattern_regex")));
                        deviceConfig.setWriteArchiveOnFrames(cursor.getInt(cursor.getColumnIndexOrThrow("write_arch_on_frames")));
                        deviceConfig.setWriteOnFrames(cursor.getInt(cursor.getColumnIndexOrThrow("write_on_frames")));
                        deviceConfig.setWriteOnMinOccurrence(cursor.getInt(cursor.getColumnIndexOrThrow("write_on_min_occurrence")));
                        deviceConfig.setZoomFramesStep(cursor.getInt(cursor.getColumnIndexOrThrow("zoom_frames_step")));
                        deviceConfig.setZoomPercentage(cursor.getInt(cursor.getColumnIndexOrThrow("zoom_percentage")));
                        deviceConfig.setZoomStepPercentage(cursor.getInt(cursor.getColumnIndexOrThrow("zoom_step_percent")));
                        deviceConfig.setZoomSteps(cursor.getInt(cursor.getColumnIndexOrThrow("zoom_steps")));
                        deviceConfigList.add(deviceConfig);
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get deviceConfigs from database");
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage() + " while trying to get deviceConfigs from database");
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
        } else if (database != null && database.isOpen()) {
            database.close();
        }
        return deviceConfigList;
    }

    /**
     * Clears the config table the same way deleteRecords clears record. Returns the number of rows
     * removed, or 0 if the delete threw.
     */
    public long deleteConfigs()
    {
        long res = 0;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            res = database.delete("config", "1", null);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to delete configs from database");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage() + " while trying to delete configs from database");
        } finally {
            database.endTransaction();
            database.close();
        }
        return res;
    }
}
