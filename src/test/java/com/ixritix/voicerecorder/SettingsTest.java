/*
 * Checks that choosing WAV on the settings screen reaches the main screen and the next saved file.
 * The main activity opens settings through its menu and is paused while the settings activity is
 * built from the captured intent. It is resumed only after settings finishes, so its resume path
 * must pick up the new file type.
 */
package com.ixritix.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.TextView;

import com.ixritix.voicerecorder.activity.MainActivity;
import com.ixritix.voicerecorder.activity.SettingsActivity;
import com.ixritix.voicerecorder.util.StoragePreferences;
import com.sheldon.base.voicerecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void wavPickedInSettingsNamesTheNextRecording() {
        // A microphone that never returns audio, so recording and saving run with no samples.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
                return 0;
            }
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.setting_menu);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Paused as launching another activity would, so the later resume is what has to refresh
        // the file type.
        main.pause();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals("Recordings", settings.getSupportActionBar().getTitle().toString());
        ListPreference fileType = (ListPreference) settings.findPreference(
                settings.getString(R.string.pref_file_type));
        assertEquals("MP3", fileType.getSummary().toString());
        // Row 0 is taken to be the file type preference; clicking it opens its choice dialog.
        shadowOf(settings.getListView()).performItemClick(0);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 is the WAV entry, whose stored value 0 is read back below.
        shadowOf(picker.getListView()).performItemClick(1);
        // the host never runs the dismiss that the preference posts to the dialog's window
        picker.dismiss();
        // Runs the posted preference-change work so the summary and StoragePreferences reflect the
        // choice.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WAV", fileType.getSummary().toString());
        assertEquals(0, StoragePreferences.getInstance().getFileType());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        main.resume();
        assertEquals("WAV", ((TextView) main.get().findViewById(R.id.file_type)).getText().toString());
        main.get().findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        main.get().findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Exactly one file may exist in the storage folder, and its extension must follow the
        // chosen type.
        File[] files = new File(StoragePreferences.getInstance().getStoragePath()).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".wav"));
    }
}
