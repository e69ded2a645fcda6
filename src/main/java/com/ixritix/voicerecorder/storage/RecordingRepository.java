/*
 * Reads and writes recordings and their flags in SQLite through the DatabaseManager singleton.
 * Each public method opens the database, runs its queries or a single transaction, and on normal
 * return closes it; loadAsync instead runs the full list load on a new thread and reports to a
 * callback. Rows are mapped column by column to RecordingModel and FlagModel. The flag count on a
 * recording comes from a separate count query on the flags table, keyed by rid.
 */
package com.ixritix.voicerecorder.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixritix.voicerecorder.database.DatabaseManager;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.model.RecordingModel;

import java.util.LinkedList;
import java.util.List;

public class RecordingRepository implements Runnable {
    /**
     * Receives the outcome of a load: onLoaded with the recordings, highest id first, or onError
     * with the SQLite message.
     */
    public interface RecordingsCallback {
        void onLoaded(List<RecordingModel> recordings);
        void onError(String message);
    }

    /**
     * Used both as the count alias inside the query strings below and as the column name read back
     * from cursors. The strings are built from it at construction, so the two uses must stay the
     * same.
     */
    private String countAlias = "cnt";

    private String recordingCountQuery = "select count(*) as " + countAlias + " from recordings";
    private String allRecordingsQuery = "select * from recordings order by id desc";
    /**
     * Grouped per recording and sorted by rid descending to line up with allRecordingsQuery; the
     * merge in loadRecordings depends on that order.
     */
    private String flagCountsQuery = "select rid, count(*) as " + countAlias + " from flags group by rid order by rid desc";
    private String recordingByIdQuery = "select * from recordings where id=?";
    private String flagCountByRecordingQuery = "select count(*) as " + countAlias + " from flags where rid=?";
    private String flagsByRecordingQuery = "select * from flags where rid=? order by flagtime";

    private String ridWhereClause = "rid=?";
    private String idWhereClause = "id=?";

    /**
     * Set only on the job instance created by loadAsync. On instances used directly it stays null,
     * so run loads but reports nothing.
     */
    private RecordingsCallback callback = null;
    private Thread worker = null;

    @Override
    public void run() {
        // loadRecordings catches SQLiteException itself, so the database it opens is closed here
        // even when loading fails.
        DatabaseManager dbManager = DatabaseManager.getInstance();
        loadRecordings(dbManager);
        dbManager.closeDatabase();
    }

    /**
     * Each call starts a new thread with its own callback. onLoaded and onError are invoked on
     * that worker thread, not on the caller's thread.
     */
    public void loadAsync(RecordingsCallback callback) {
        // A fresh instance carries the callback, so concurrent loads do not share it; worker on
        // this instance records only the most recent thread.
        RecordingRepository job = new RecordingRepository();
        job.callback = callback;
        worker = new Thread(job);
        worker.start();
    }

    private void loadRecordings(DatabaseManager dbManager) {
        List<RecordingModel> recordings = new LinkedList<>();

        try {
            SQLiteDatabase db = dbManager.openReadableDatabase();

            Cursor recordingsCursor = db.rawQuery(allRecordingsQuery, null);
            // A null cursor is treated as an empty table, which skips both the row loop and the
            // flag-count query.
            int recordingCount = recordingsCursor != null ? recordingsCursor.getCount() : 0;

            if (recordingCount > 0) {
                int idIdx = recordingsCursor.getColumnIndex("id");
                int fileNameIdx = recordingsCursor.getColumnIndex("filename");
                int filePathIdx = recordingsCursor.getColumnIndex("filepath");
                int timeLengthIdx = recordingsCursor.getColumnIndex("timelength");
                int fileSizeIdx = recordingsCursor.getColumnIndex("filesize");
                int fileTypeIdx = recordingsCursor.getColumnIndex("filetype");
                int sampleRateIdx = recordingsCursor.getColumnIndex("samplerate");
                int dateIdx = recordingsCursor.getColumnIndex("recdate");
                int contentIdx = recordingsCursor.getColumnIndex("rec_content");

                // moveToFirst must succeed here because the count is above zero; the do-while then
                // reads each row once.
                recordingsCursor.moveToFirst();
                do {
                    RecordingModel rec = new RecordingModel();
                    rec.setnId(recordingsCursor.getInt(idIdx));
                    rec.setStrFileName(recordingsCursor.getString(fileNameIdx));
                    rec.setStrFilePath(recordingsCursor.getString(filePathIdx));
                    rec.setnTime(recordingsCursor.getInt(timeLengthIdx));
                    rec.setnFileSize(recordingsCursor.getInt(fileSizeIdx));
                    rec.setnFileType(recordingsCursor.getInt(fileTypeIdx));
                    rec.setnSampleRate(recordingsCursor.getInt(sampleRateIdx));
                    rec.setStrDate(recordingsCursor.getString(dateIdx));
                    rec.setStrContent(recordingsCursor.getString(contentIdx));
                    recordings.add(rec);
                }
                while (recordingsCursor.moveToNext());
            }

            if (recordingsCursor != null) {
                recordingsCursor.close();
            }

            if (recordingCount > 0) {
                //get flag counts for those recordings
                Cursor flagCursor = db.rawQuery(flagCountsQuery, null);
                if (flagCursor != null && flagCursor.moveToFirst()) {
                    int ridIdx = flagCursor.getColumnIndex("rid");
                    int cntIdx = flagCursor.getColumnIndex(countAlias);

                    // both queries are ordered by id descending, so each search resumes at the last match
                    int startIdx = 0;
                    do {
                        int rid = flagCursor.getInt(ridIdx);
                        int cnt = flagCursor.getInt(cntIdx);

                        int foundIdx = startIdx;
                        for (int j = startIdx; j < recordingCount; ++j) {
                            RecordingModel rm = recordings.get(j);

                            if (rid == rm.getnId()) {
                                rm.setnFlagCount(cnt);
                                foundIdx = j;
                                break;
                            }
                        }

                        // Resumes at the matched index rather than after it. Rids are distinct
                        // after grouping and come in descending order, so that recording cannot
                        // match again.
                        startIdx = foundIdx;
                    }
                    while (flagCursor.moveToNext());
                }
                flagCursor.close();
            }

            // Called after both cursors are closed; an empty table yields an empty list rather
            // than an error.
            if (callback != null) {
                callback.onLoaded(recordings);
            }
        }
        catch (SQLiteException e) {
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Returns 0 when the cursor is null or has no row.
     */
    public int countRecordings() {
        int count = 0;

        DatabaseManager dbManager = DatabaseManager.getInstance();

        // Here and in the methods below, SQLiteException is not caught and propagates to the
        // caller.
        SQLiteDatabase db = dbManager.openReadableDatabase();
        Cursor countCursor = db.rawQuery(recordingCountQuery, null);
        if (countCursor != null) {
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(countCursor.getColumnIndex(countAlias));
            }
            countCursor.close();
        }

        dbManager.closeDatabase();

        return count;
    }

    /**
     * Returns null when no recording has this id; otherwise the model also carries its flag count
     * from a second query.
     */
    public RecordingModel findRecording(int recordingId) {
        RecordingModel result = null;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openReadableDatabase();

        Cursor recordingCursor = db.rawQuery(recordingByIdQuery, new String[]{Integer.toString(recordingId)});
        if (recordingCursor != null) {
            if (recordingCursor.moveToFirst()) {
                int idIdx = recordingCursor.getColumnIndex("id");
                int fileNameIdx = recordingCursor.getColumnIndex("filename");
                int filePathIdx = recordingCursor.getColumnIndex("filepath");
                int timeLengthIdx = recordingCursor.getColumnIndex("timelength");
                int fileSizeIdx = recordingCursor.getColumnIndex("filesize");
                int fileTypeIdx = recordingCursor.getColumnIndex("filetype");
                int sampleRateIdx = recordingCursor.getColumnIndex("samplerate");
                int dateIdx = recordingCursor.getColumnIndex("recdate");
                int contentIdx = recordingCursor.getColumnIndex("rec_content");

                result = new RecordingModel();
                result.setnId(recordingCursor.getInt(idIdx));
                result.setStrFileName(recordingCursor.getString(fileNameIdx));
                result.setStrFilePath(recordingCursor.getString(filePathIdx));
                result.setnTime(recordingCursor.getInt(timeLengthIdx));
                result.setnFileSize(recordingCursor.getInt(fileSizeIdx));
                result.setnFileType(recordingCursor.getInt(fileTypeIdx));
                result.setnSampleRate(recordingCursor.getInt(sampleRateIdx));
                result.setStrDate(recordingCursor.getString(dateIdx));
                result.setStrContent(recordingCursor.getString(contentIdx));
            }
            recordingCursor.close();

            // count(*) without grouping returns one row, so a found recording with no flags gets a
            // flag count of 0.
            if (result != null) {
                Cursor flagCountCursor = db.rawQuery(flagCountByRecordingQuery, new String[]{Integer.toString(recordingId)});
                if (flagCountCursor != null) {
                    if (flagCountCursor.moveToFirst()) {
                        int flagCount = flagCountCursor.getInt(flagCountCursor.getColumnIndex(countAlias));
                        result.setnFlagCount(flagCount);
                    }
                    flagCountCursor.close();
                }
            }
        }

        dbManager.closeDatabase();

        return result;
    }

    /**
     * Returns the recording's flags ordered by flagtime, or null rather than an empty list when it
     * has none or the cursor is null.
     */
    public List<FlagModel> getFlags(int recordingId) {
        List<FlagModel> flags = null;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openReadableDatabase();

        Cursor flagsCursor = db.rawQuery(flagsByRecordingQuery, new String[]{Integer.toString(recordingId)});
        if (flagsCursor != null) {
            if (flagsCursor.moveToFirst()) {
                int idIdx = flagsCursor.getColumnIndex("id");
                // The column is named flattitle, the same name that insertRecording, insertFlag
                // and updateFlag write.
                int nameIdx = flagsCursor.getColumnIndex("flattitle");
                int memoIdx = flagsCursor.getColumnIndex("flagmemo");
                int timeIdx = flagsCursor.getColumnIndex("flagtime");
                int ridIdx = flagsCursor.getColumnIndex("rid");

                flags = new LinkedList<>();

                do {
                    FlagModel flag = new FlagModel();
                    flag.setnId(flagsCursor.getInt(idIdx));
                    flag.setStrFlagName(flagsCursor.getString(nameIdx));
                    flag.setStrFlagContent(flagsCursor.getString(memoIdx));
                    flag.setnFlagTimeStamp(flagsCursor.getInt(timeIdx));
                    flag.setnRid(flagsCursor.getInt(ridIdx));
                    flags.add(flag);
                }
                while (flagsCursor.moveToNext());
            }
            flagsCursor.close();
        }

        dbManager.closeDatabase();

        return flags;
    }

    /**
     * Inserts the recording and its flags in one transaction. Returns the new row id, or -1 when
     * the recording insert fails, in which case no flags are written.
     */
    public long insertRecording(RecordingModel recording, List<FlagModel> flagList) {
        long recordingId = 0;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("filename", recording.getStrFileName());
            values.put("filepath", recording.getStrFilePath());
            values.put("timelength", recording.getnTime());
            values.put("filesize", recording.getnFileSize());
            values.put("filetype", recording.getnFileType());
            values.put("samplerate", recording.getnSampleRate());
            values.put("recdate", recording.getStrDate());
            values.put("rec_content", recording.getStrContent());

            recordingId = db.insert("recordings", null, values);

            // Each flag gets the new recording's id as rid; the result of each flag insert is not
            // checked.
            if (recordingId != -1 && flagList != null && flagList.size() > 0) {
                for (FlagModel flagRecord: flagList) {
                    // values is reused, so it is cleared before each flag row to drop the
                    // recording columns.
                    values.clear();
                    values.put("flattitle", flagRecord.getStrFlagName());
                    values.put("flagmemo", flagRecord.getStrFlagContent());
                    values.put("flagtime", flagRecord.getnFlagTimeStamp());
                    values.put("rid", recordingId);

                    db.insert("flags", null, values);
                }
            }

            // Marks the transaction for commit; if anything above throws, endTransaction in
            // finally rolls it back instead.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbManager.closeDatabase();

        return recordingId;
    }

    /**
     * Overwrites every stored column of the recording whose id matches the model's id. Returns the
     * number of rows changed, which is 0 when none matches.
     */
    public long updateRecording(RecordingModel recordingDetail) {
        long result = 0;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("filename", recordingDetail.getStrFileName());
            values.put("filepath", recordingDetail.getStrFilePath());
            values.put("timelength", recordingDetail.getnTime());
            values.put("filesize", recordingDetail.getnFileSize());
            values.put("filetype", recordingDetail.getnFileType());
            values.put("samplerate", recordingDetail.getnSampleRate());
            values.put("recdate", recordingDetail.getStrDate());
            values.put("rec_content", recordingDetail.getStrContent());

            result = db.update("recordings", values, idWhereClause,
                    new String[] { Integer.toString(recordingDetail.getnId()) });

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbManager.closeDatabase();

        return result;
    }

    /**
     * Returns the new flag's row id, or -1 when flagRecord is null or the insert fails.
     */
    public long insertFlag(int recordingId, FlagModel flagRecord) {
        long flagId = -1;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openWritableDatabase();

        db.beginTransaction();

        try {
            if (flagRecord != null) {
                ContentValues values = new ContentValues();
                values.clear();
                values.put("flattitle", flagRecord.getStrFlagName());
                values.put("flagmemo", flagRecord.getStrFlagContent());
                values.put("flagtime", flagRecord.getnFlagTimeStamp());
                values.put("rid", recordingId);

                flagId = db.insert("flags", null, values);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbManager.closeDatabase();

        return flagId;
    }

    /**
     * Changes only the flag's title and memo; its time and rid stay as stored. Returns the number
     * of rows changed, or -1 when flagRecord is null.
     */
    public long updateFlag(int flagId, FlagModel flagRecord) {
        long result = -1;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openWritableDatabase();

        db.beginTransaction();

        try {
            if (flagRecord != null) {
                ContentValues values = new ContentValues();
                values.clear();
                values.put("flattitle", flagRecord.getStrFlagName());
                values.put("flagmemo", flagRecord.getStrFlagContent());

                result = db.update("flags", values, idWhereClause,
                        new String[] { Integer.toString(flagId) });
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbManager.closeDatabase();

        return result;
    }

    public void deleteRecording(int recordingId) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openWritableDatabase();

        db.beginTransaction();

        try {
            // Flags are deleted first, and both deletes share one transaction. The recording and
            // its flags are therefore removed together or not at all.
            db.delete("flags", ridWhereClause, new String[]{Integer.toString(recordingId)});
            db.delete("recordings", idWhereClause, new String[]{Integer.toString(recordingId)});

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbManager.closeDatabase();
    }

    /**
     * Removes one flag by its own id; the recording's flag count reflects this on the next load,
     * because counts are computed from the flags table.
     */
    public void deleteFlag(int flagId) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.openWritableDatabase();

        db.beginTransaction();

        try {
            db.delete("flags", idWhereClause, new String[]{Integer.toString(flagId)});

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        dbManager.closeDatabase();
    }
}
