/*
 * Reads storage settings from the default SharedPreferences. getStoragePath stores a default
 * recording folder on first use and afterwards returns the stored value.
 */
package com.ixritix.voicerecorder.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sheldon.base.voicerecorder.R;

import java.util.List;

public class StoragePreferences {
    private static StoragePreferences instance = null;
    private static SharedPreferences preferences = null;

    public static StoragePreferences getInstance() {
        if (instance == null)
            instance = new StoragePreferences();

        return instance;
    }

    public StoragePreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(AudioUtils.getAppContext());

    }

    public String getStoragePath() {
        // The default is the Music folder under the first storage root, or the app cache dir when
        // no root was found; it is computed on every call, even when a stored path exists.
        List<String> paths = StorageHelper.getInstance().getStoragePaths();
        String result;
        if (paths.size() == 0) {
            result = AudioUtils.getAppContext().getCacheDir().getPath();
        } else {
            result = AudioUtils.buildMusicPath(paths.get(0));
        }

        String spath = preferences.getString(AudioUtils.getAppContext().getString(R.string.pref_storage_key), null);
        if (spath == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(AudioUtils.getAppContext().getString(R.string.pref_storage_key), result);
            editor.commit();
        } else result = spath;

        return result;
    }

    public int getFileType() {
        // The stored value is a string; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        String value = preferences.getString(AudioUtils.getAppContext().getString(R.string.pref_file_type), "1");
        return Integer.parseInt(value);
    }


}
