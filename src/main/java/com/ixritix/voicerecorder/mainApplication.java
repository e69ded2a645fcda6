/*
 * Sets up app-wide state when the process starts. It stores the application context in a static
 * field for getAppContext, initializes the DatabaseManager singleton with a DatabaseHelper and
 * opens the writable database. A Google Analytics tracker is created lazily on first use, and
 * sendEvent sends event hits through it.
 */
package com.ixritix.voicerecorder;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixritix.voicerecorder.database.DatabaseHelper;
import com.ixritix.voicerecorder.database.DatabaseManager;
import com.sheldon.base.voicerecorder.R;

public class mainApplication extends Application {

    private static Context appContext = null;

    private Tracker tracker;

    @Override

    public void onCreate() {

        super.onCreate();

        // getAppContext returns null until this line has run.
        appContext = getApplicationContext();

        DatabaseHelper dbHelper = new DatabaseHelper(this);

        DatabaseManager.initializeInstance(dbHelper);

        DatabaseManager.getInstance().openWritableDatabase();
    }

    public static Context getAppContext() {

        return appContext;
    }


    /**
     * Synchronized, so concurrent first callers create the tracker only once.
     */
    public synchronized Tracker getTracker(){

        if(tracker == null){

            GoogleAnalytics analytics =  GoogleAnalytics.getInstance(this);

            tracker = analytics.newTracker(R.xml.tracker_config);

        }

        return tracker;
    }


    public void sendEvent(String category, String action){

        // Any exception from building or sending the hit is printed and swallowed, so an analytics
        // failure does not reach the caller.
        try{

            Tracker t = getTracker();
            t.send(new HitBuilders.EventBuilder()

                    .setCategory(category).setAction(action).build());

        }

        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
}
