/*
 * Shares one SQLiteDatabase among callers by reference counting. A helper is registered once,
 * through initializeInstance or the first getInstance(helper); each open call raises the count,
 * and closeDatabase lowers it and closes the database when it falls to zero. Every open must
 * therefore be paired with exactly one close.
 */
package com.ixritix.voicerecorder.database;

import android.database.sqlite.SQLiteDatabase;

import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static DatabaseHelper helper;
    private AtomicInteger refCount = new AtomicInteger();
    private SQLiteDatabase database;

    public static synchronized void initializeInstance(DatabaseHelper h) {
        // Only the first helper is kept; later calls with another helper return without changing
        // anything.
        if (instance == null) {
            instance = new DatabaseManager();
            helper = h;
        }
    }

    public static synchronized DatabaseManager getInstance(DatabaseHelper h) {
        if (instance == null) {

            if (h == null) {
                throw new InvalidParameterException("Param:\"helper\" can't be null at the first call");
            } else {
                initializeInstance(h);
            }
        }
        return instance;
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Can't call this function before initializeInstance");
        } else {
            return getInstance(null);
        }
    }

    public synchronized SQLiteDatabase openWritableDatabase() {
        // Only the open that takes the count from 0 to 1 asks the helper, so whether the shared
        // object came from getWritableDatabase or getReadableDatabase depends on which method ran
        // first.
        if (refCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }


    public synchronized SQLiteDatabase openReadableDatabase() {
        if (refCount.incrementAndGet() == 1) {
            database = helper.getReadableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (refCount.decrementAndGet() == 0) {
            database.close();
        }
    }
}
