/*
 * Shows the settings screen and keeps the file-type entry's summary in step with its value, both
 * when the screen opens and whenever another type is picked. The action bar gets the main
 * background color, and any menu item, including the up arrow, closes the screen.
 */
package com.ixritix.voicerecorder.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import com.ixritix.voicerecorder.model.AudioType;
import com.ixritix.voicerecorder.util.StoragePreferences;
import com.sheldon.base.voicerecorder.R;

public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        addPreferencesFromResource(R.xml.pref_settings);
        ListPreference fileType = (ListPreference)findPreference(
                getString(R.string.pref_file_type));
        // The stored value is turned into an AudioType so its name can be shown as the summary.
        fileType.setSummary(AudioType.valueOf(
                StoragePreferences.getInstance().getFileType()).toString());
        fileType.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                            Preference preference,
                            Object newValue) {
                        // The new value arrives as a string and is parsed to an int before the
                        // lookup; returning true lets the preference save it.
                        preference.setSummary(AudioType.valueOf(
                                Integer.parseInt((String) newValue)).toString());
                        return true;
                    }
                }
        );
    }

    private void setupToolbar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                    android.support.v4.content.ContextCompat.getColor(this, R.color.main_bg)));
            getSupportActionBar().setTitle(R.string.list_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item, including the up arrow that setupToolbar enables, closes the screen.
        this.finish();
        return super.onOptionsItemSelected(menuItem);
    }
}
