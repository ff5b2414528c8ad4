/*
 * Stores three kinds of records in one local SQLite database through a single shared helper: one
 * JSON test document, named chunks with start and end times, and unique checkpoint names. Each
 * public operation that reaches the database first locks on the manager, then opens a writable
 * connection, does its work and closes it again, so no connection stays open between calls. After
 * writes, the chunk and checkpoint tables are trimmed back to a fixed row limit. Rows read with
 * getAllChunks can then be deleted by their row ids through clearChunks. Only the first row of the
 * test table is ever read or overwritten.
 */
package com.obvimex.ab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vessel.utils.VesselUtils;

public class VesselABManager {
    /**
     * Process-wide helper, assigned only by VesselDBHelper.getInstance, so every manager instance
     * shares one helper and one database file.
     */
    private static VesselDBHelper sInstance;
    private VesselDBHelper dbHelper;
    /**
     * Current connection; between calls it is either null or closed, because every operation ends
     * with close().
     */
    private SQLiteDatabase database;

    public VesselABManager(Context context) {
        this.dbHelper = VesselDBHelper.getInstance(context);
    }

    /**
     * Reuses the connection only while it is still open; otherwise the helper hands out a writable
     * one, running onCreate on the very first use of the file.
     */
    void open() {
        synchronized (this) {
            if (dbHelper != null) {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
    }

    /**
     * The shared helper is closed first, which also closes the database it handed out; the handle
     * is nulled only if it is still open afterwards, and open() treats a closed handle the same as
     * null.
     */
    void close() {

        synchronized (this) {
            if (dbHelper != null) {
                dbHelper.close();
            }

            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            }
        }
    }

    /**
     * Column order fixes the cursor indexes used below: for tests 0 is _id and 1 the JSON text;
     * for sessions 0 id, 1 name, 2 start, 3 end.
     */
    private String[] allTestColumns = {VesselDBHelper.ABTEST_ID, VesselDBHelper.ABTEST};
    private String[] allSessionColumns = {VesselDBHelper.ABTEST_ID, VesselDBHelper.ABCHUNK_NAME, VesselDBHelper.ABCHUNK_START_TIME, VesselDBHelper.ABCHUNK_END_TIME};
    private String[] allCheckPtColumns = {VesselDBHelper.ABCHECKPOINT_NAME};

    /**
     * A null where clause deletes every row, so this empties all three tables but keeps their
     * schemas.
     */
    public synchronized void cleanup() {
        open();
        if (database != null) {
            database.delete(VesselDBHelper.ABTEST_TABLE,
                    null,
                    null);

            database.delete(VesselDBHelper.ABSESSION_TABLE,
                    null,
                    null);

            database.delete(VesselDBHelper.ABCHECKPOINT_TABLE,
                    null,
                    null);

        }
        close();
    }
    /**
     * Returns null when test is null, when no database is available, or when load is false, even
     * if the write succeeded.
     */
    public synchronized VesselTest saveTestInDB(JSONObject test, boolean load) {
        VesselTest testObj = null;
        if (test == null)
            return testObj;
        open();
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put(VesselDBHelper.ABTEST, test.toString());
            Cursor cursor = database.query(VesselDBHelper.ABTEST_TABLE, allTestColumns, null, null, null, null, null);

            // Only the first returned row is considered: if one exists it is overwritten through
            // its _id, otherwise a new row is inserted, so repeated saves keep a single test row.
            boolean preSet = cursor.moveToFirst();
            if (preSet) {
                long id = cursor.getLong(0);
                String where = VesselDBHelper.ABTEST_ID + "=" + id;
                database.update(VesselDBHelper.ABTEST_TABLE,
                        values,
                        where,
                        null);
            } else {
                database.insert(VesselDBHelper.ABTEST_TABLE, null, values);
            }
            cursor.close();
            // Missing JSON fields fall back to an empty name, zero id and zero last_update, and
            // variation stays null when absent.
            if (load) {
                testObj = new VesselTest(test.optString("name", ""),
                        test.optLong("id", 0l),
                        test.optLong("last_update", 0l),
                        test.optJSONObject("variation"));

            }
        }
        close();
        return testObj;
    }

    /**
     * Reads the JSON text of the first test row, or returns null when the table is empty.
     */
    public synchronized VesselTest loadTest() {
        VesselTest test = null;
        open();
        if (database != null) {
            Cursor cursor = database.query(VesselDBHelper.ABTEST_TABLE,
                    allTestColumns, null, null, null, null, null);

            boolean preSet = cursor.moveToFirst();
            if (preSet) {
                String dbRow = cursor.getString(1);
                // Empty text and malformed JSON both leave test null, so callers cannot tell a bad
                // row from an empty table.
                try {
                    if (!TextUtils.isEmpty(dbRow)) {
                        JSONObject testObj = new JSONObject(dbRow);
                        test = new VesselTest(testObj.optString("name", ""),
                                testObj.optLong("id", 0l),
                                testObj.optLong("last_update", 0l),
                                testObj.optJSONObject("variation"));
                    }
                } catch (JSONException e) {

                }

            }
            cursor.close();
        }
        close();
        return test;
    }



    /**
     * Matches the autoincrement row key _id, not the "id" field inside the stored JSON; an unknown
     * key deletes nothing.
     */
    public synchronized void deleteTest(long abTestId) {
        open();
        if (database != null) {
            String where = VesselDBHelper.ABTEST_ID + " = " + abTestId;
            database.delete(VesselDBHelper.ABTEST_TABLE,
                    where, null);
        }
        close();
    }

    /**
     * Inserts one chunk row and then trims the session table, so after this call the table holds
     * at most the row limit.
     */
    public void saveChunk(String sessionName, long sessionStart, long end) {
        synchronized (this) {
            open();
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put(VesselDBHelper.ABCHUNK_NAME, sessionName);
                values.put(VesselDBHelper.ABCHUNK_START_TIME, sessionStart);
                values.put(VesselDBHelper.ABCHUNK_END_TIME, end);
                database.insert(VesselDBHelper.ABSESSION_TABLE, null, values);
                checkThreshold(database,VesselDBHelper.ABSESSION_TABLE);

            }
            close();
        }
    }

    // Trims the table to ABCHUNK_THRESHOLD rows by deleting the first rows returned.
    private void checkThreshold(SQLiteDatabase database, String table) {
        // Synchronizing on this again is reentrant, because every caller already holds the same
        // lock.
        synchronized (this) {
            try {
                database.beginTransaction();
                String[] idColumn = {VesselDBHelper.ABTEST_ID};
                Cursor cursor = database.query(table,
                        idColumn, null, null, null, null, null);
                // Example with 28 rows and a limit of 25: count starts at 28, and the loop deletes
                // the first three rows returned and stops when count reaches 25. The query has no
                // ORDER BY, so which rows come first is left to SQLite.
                if (cursor.getCount() > VesselDBHelper.ABCHUNK_THRESHOLD) {
                    cursor.moveToFirst();
                    int count = cursor.getCount();
                    // Deletes go by _id, which is the primary key, so each statement removes
                    // exactly one row.
                    String whereClause = "DELETE from " + table + " where " + VesselDBHelper.ABTEST_ID + "= ?";
                    SQLiteStatement deleteStatement = database.compileStatement(whereClause);
                    while (count > VesselDBHelper.ABCHUNK_THRESHOLD && !cursor.isAfterLast()) {
                        deleteStatement.bindLong(1, cursor.getLong(0));
                        deleteStatement.execute();
                        cursor.moveToNext();
                        count--;
                    }
                }
                cursor.close();
                // If any step throws, this line is skipped, and endTransaction in the finally
                // block rolls back every delete done so far.
                database.setTransactionSuccessful();

            } catch (Exception e) {
                VesselUtils.writeError("Failed to close & save all session");
            }
            finally {
                if (database.inTransaction())
                    database.endTransaction();
            }
        }
    }
    /**
     * Each entry becomes a row with the map key as name, the map value as start and the shared now
     * as end; all inserts run in one transaction.
     */
    public void saveAllChunks(ConcurrentHashMap<String, Long> chunks, long now) {
        synchronized (this) {
            if (chunks == null || chunks.isEmpty())
                return;

            String insertChunk = "INSERT INTO "
                    + VesselDBHelper.ABSESSION_TABLE
                    + " ( " + VesselDBHelper.ABCHUNK_NAME + ","
                    + VesselDBHelper.ABCHUNK_START_TIME + ","
                    + VesselDBHelper.ABCHUNK_END_TIME + " " +
                    ") " + " VALUES(?,?,?);";

            open();

            if (database != null) {
                try {
                    List<String> saved = new ArrayList<String>();
                    database.beginTransaction();
                    SQLiteStatement statment = database.compileStatement(insertChunk);
                    Iterator<Map.Entry<String, Long>> iterator = chunks.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Long> event = iterator.next();
                        // Entries with an empty key, a value of zero or less, or the reserved
                        // session key are skipped. They are not added to saved, so they stay in
                        // the map.
                        if (!TextUtils.isEmpty(event.getKey()) && event.getValue() > 0 && !"__vse_app_ses__".equals(event.getKey())) {
                            statment.bindString(1, event.getKey());
                            statment.bindLong(2, event.getValue());
                            statment.bindLong(3, now);
                            statment.execute();
                            saved.add(event.getKey());
                        }
                    }
                    // If an insert throws first, this is skipped, the whole batch is rolled back
                    // and no key is removed from chunks, so the next call can retry them.
                    database.setTransactionSuccessful();
                    // Saved chunks leave the map only once the batch commits.
                    chunks.keySet().removeAll(saved);
                } catch (Exception e) {
                    VesselUtils.writeError("Failed to close & save all session");
                } finally {
                    if (database.inTransaction())
                        database.endTransaction();
                }

                // Runs after the insert transaction has ended, so its own transaction is never
                // nested inside the batch.
                checkThreshold(database,VesselDBHelper.ABSESSION_TABLE);
            }
            close();
        }
    }

    /**
     * Each row becomes an object with id, name, start and end. The id is the row key that
     * clearChunks needs to delete that row.
     */
    public JSONArray getAllChunks() throws JSONException {
        synchronized (this) {
            open();
            JSONArray chunks = new JSONArray();
            if (database != null) {
                Cursor cursor = database.query(VesselDBHelper.ABSESSION_TABLE,
                        allSessionColumns, null, null, null, null, null);
                // For an empty table moveToFirst fails and isAfterLast is already true, so the
                // loop is skipped and an empty array is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject event = new JSONObject();
                    event.put("id", cursor.getInt(0));
                    event.put("name", cursor.getString(1));
                    event.put("start", cursor.getLong(2));
                    event.put("end", cursor.getLong(3));
                    chunks.put(event);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            close();
            return chunks;
        }
    }

    /**
     * Expects elements shaped like getAllChunks output and deletes only the rows whose ids are
     * listed, so chunks saved after the read stay in the table.
     */
    public void clearChunks(JSONArray chunks) {
        synchronized (this) {
            if (chunks == null || chunks.length() <= 0)
                return;
            open();
            if (database != null) {
                try {
                    String deleteQuery = "DELETE from " + VesselDBHelper.ABSESSION_TABLE + " where  _id = ?";
                    database.beginTransaction();

                    SQLiteStatement deleteChunk = database.compileStatement(deleteQuery);
                    for (int i = 0; i < chunks.length(); i++) {
                        try {
                            // An element without an integer "id" is skipped through the inner
                            // JSONException catch. A non-object element throws ClassCastException,
                            // which reaches the outer catch and rolls back the whole batch.
                            JSONObject json = (JSONObject) chunks.get(i);
                            deleteChunk.bindLong(1, json.getInt("id"));
                            deleteChunk.execute();
                        } catch (JSONException e) {

                        }
                    }
                    // All deletes commit together or not at all; failures are dropped silently and
                    // nothing is logged.
                    database.setTransactionSuccessful();
                } catch (Exception e) {

                } finally {
                    if (database.inTransaction())
                        database.endTransaction();
                }
            }
            close();
        }
    }

    /**
     * Names are the primary key, so each checkpoint is stored at most once; an empty name returns
     * before the database is opened.
     */
    public void saveVisit(String checkPointName) {
        synchronized (this) {
            if (TextUtils.isEmpty(checkPointName))
                return;
            open();
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put(VesselDBHelper.ABCHECKPOINT_NAME, checkPointName);
                try {
                    // A duplicate name throws a constraint exception here, before the transaction
                    // starts. The error is logged and the trim is skipped, which is harmless
                    // because no row was added.
                    database.insertOrThrow(VesselDBHelper.ABCHECKPOINT_TABLE, null, values);
                    database.beginTransaction();
                    String[] idColumns = {VesselDBHelper.ABCHECKPOINT_NAME};
                    // Ordering by rowid returns the oldest inserts first, so trimming removes the
                    // oldest names: with 26 rows and a limit of 25, one name is deleted.
                    Cursor cursor = database.query(VesselDBHelper.ABCHECKPOINT_TABLE,
                            idColumns,
                            null,
                            null, null, null, "rowid");
                    if (cursor.getCount() > VesselDBHelper.ABCHUNK_THRESHOLD) {
                        cursor.moveToFirst();
                        int count = cursor.getCount();
                        // Deleting by name removes exactly one row, because names are unique.
                        String whereClause = "DELETE from " + VesselDBHelper.ABCHECKPOINT_TABLE + " where " + VesselDBHelper.ABCHECKPOINT_NAME + "= ?";
                        SQLiteStatement deleteStatement = database.compileStatement(whereClause);
                        while (count > VesselDBHelper.ABCHUNK_THRESHOLD && !cursor.isAfterLast()) {
                            deleteStatement.bindString(1, cursor.getString(0));
                            deleteStatement.execute();
                            cursor.moveToNext();
                            count--;
                        }
                    }
                    cursor.close();
                    database.setTransactionSuccessful();
                } catch (Exception exception) {
                    VesselUtils.writeError("Failed to report checkpoint");
                }finally {
                    if (database.inTransaction())
                        database.endTransaction();
                }
            }
            close();
        }
    }

    /**
     * Returns only the names as plain strings. The query has no ORDER BY, so the order is left to
     * SQLite.
     */
    public JSONArray getAllVisits() throws JSONException {
        synchronized (this) {
            open();
            JSONArray chunks = new JSONArray();
            if (database != null) {
                Cursor cursor = database.query(VesselDBHelper.ABCHECKPOINT_TABLE,
                        allCheckPtColumns, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    chunks.put(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            close();
            return chunks;
        }
    }

    /**
     * Defines the three tables and hands out the single helper that every manager shares.
     */
    static class VesselDBHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String ABTEST_DB = "vessel";
        private static final String ABTEST_TABLE = "vessel_abtest_db";
        private static final String ABTEST = "vessel_abtest";
        /**
         * The surrounding spaces are harmless in the generated SQL; the column is still named _id,
         * which clearChunks spells out directly.
         */
        private static final String ABTEST_ID = " _id ";
        private static final String ABTEST_TABLE_CREATE = "create table " + ABTEST_TABLE +
                " ( "
                + ABTEST_ID + " integer primary key autoincrement, "
                + ABTEST + " text not null);";

        private static final String ABSESSION_TABLE = "vessel_absession_db";
        private static final String ABCHUNK_NAME = "vessel_abchunk_name";
        private static final String ABCHUNK_START_TIME = "vessel_abchunk_start";
        private static final String ABCHUNK_END_TIME = "vessel_abchunk_end";
        /**
         * One row limit, used for both the session table and the checkpoint table.
         */
        private static final int ABCHUNK_THRESHOLD = 25;

        private static final String ABSESSION_TABLE_CREATE = "create table " + ABSESSION_TABLE +
                " ( "
                + ABTEST_ID + " integer primary key autoincrement, "
                + ABCHUNK_NAME + " text not null,"
                + ABCHUNK_START_TIME + " INTEGER, "
                + ABCHUNK_END_TIME + " INTEGER);";

        private static final String ABCHECKPOINT_TABLE = "vessel_ab_checkpont";
        private static final String ABCHECKPOINT_NAME = "vessel_abcheckpoint_name";
        private static final String ABCHECKPOINT_TABLE_CREATE = "CREATE TABLE " +
                ABCHECKPOINT_TABLE
                + " ( " +
                ABCHECKPOINT_NAME + " text primary key not null" + ");";


        /**
         * Holds the application context rather than the caller's context, so the long-lived
         * singleton keeps no shorter-lived context alive.
         */
        public static synchronized VesselDBHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new VesselDBHelper(context.getApplicationContext());
            }
            return sInstance;
        }

        VesselDBHelper(Context context) {
            super(context, ABTEST_DB, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(ABTEST_TABLE_CREATE);
            database.execSQL(ABSESSION_TABLE_CREATE);
            database.execSQL(ABCHECKPOINT_TABLE_CREATE);
        }

        /**
         * Any version change drops all three tables and recreates them, discarding every stored
         * test, chunk and checkpoint.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + ABTEST_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + ABSESSION_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + ABCHECKPOINT_TABLE);
                onCreate(db);
            }
        }

    }
}
