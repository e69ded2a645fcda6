package com.ixritix.voicerecorder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Schema version 1, stored as record.db3 in a db folder under the app's external files dir, or
 * under its internal files dir while external storage is unavailable.
 * onUpgrade does nothing on a version change.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The path is built while the constructor's arguments are evaluated, so the db folder is
        // created before the helper opens the file.
        super(context, getDatabasePath(context), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        final String SQL_RECORDINGS = "create table if not exists recordings (id integer primary key AUTOINCREMENT, filename text, filepath text, timelength integer, filesize integer, filetype integer, samplerate integer, recdate datetime,rec_content text)";


        // Each flag row points at its recording through rid.
        final String SQL_FLAGS = "create table if not exists flags (id integer primary key AUTOINCREMENT, flattitle text, flagmemo text, flagtime integer, rid integer, FOREIGN KEY(rid) REFERENCES recordings(id) )";

        sqLiteDatabase.execSQL(SQL_RECORDINGS);
        sqLiteDatabase.execSQL(SQL_FLAGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite enforces foreign keys per connection only when enabled, so this runs on every
        // writable open.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    private static String getDatabasePath(Context context) {
        // mkdirs creates the folder on first use.
        File dir = context.getExternalFilesDir(null);
        String dbFolder = (dir != null ? dir : context.getFilesDir()).getPath() + File.separator + "db";
        File f = new File(dbFolder);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dbFolder + File.separator + "record.db3";
    }
}
