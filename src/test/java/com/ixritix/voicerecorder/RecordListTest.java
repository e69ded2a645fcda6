/*
 * Exercises the recordings list screen under Robolectric: grouping by date with the newest first,
 * sharing, leaving for the recording screen, renaming, deleting and in-row playback. Each test
 * empties the shared database, writes WAV-format files of a given length at 8000 Hz and stores
 * them with numbered flags through RecordingRepository before opening the list. openList waits for
 * the last expected row to be bound, counting date headers as rows. The helpers then reach each
 * row's views by adapter position, drive the row menu through the app's latest popup window and
 * confirm through the latest dialog.
 */
package com.ixritix.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixritix.voicerecorder.activity.MainActivity;
import com.ixritix.voicerecorder.activity.RecordListActivity;
import com.ixritix.voicerecorder.database.DatabaseManager;
import com.ixritix.voicerecorder.model.AudioType;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.sheldon.base.voicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest {

    private mainApplication app;
    private File dir;
    private RecordListActivity list;
    private RecyclerView rows;

    @Before
    public void setUp() {
        app = (mainApplication) RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
        // The database singleton outlives each test's application: start from empty tables.
        SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
        db.delete("flags", null, null);
        db.delete("recordings", null, null);
        // Each openWritableDatabase on the manager is paired with a closeDatabase.
        DatabaseManager.getInstance().closeDatabase();
    }

    /** Writes a recording of the given seconds (8000 Hz mono WAV data), registers and stores it. */
    private RecordingModel store(String name, AudioType type, String date, int seconds, int flags)
            throws Exception {
        // The extension follows the type's lower-cased name, so an MP3 recording named b is b.mp3.
        File file = new File(dir, name + "." + type.toString().toLowerCase());
        DataOutputStream out = WaveformLoaderTest.monoWav(file, 8000, seconds * 8000);
        for (int i = 0; i < seconds * 8000; i++)
            out.writeShort(Short.reverseBytes((short) ((i % 80) * 300)));
        out.close();
        // The registered duration sets how long ShadowMediaPlayer plays the file: the given
        // seconds in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));

        RecordingModel recording = new RecordingModel();
        recording.setStrFileName(name);
        recording.setStrFilePath(dir.getPath());
        recording.setnFileType(type.ordinal());
        recording.setnTime(seconds);
        recording.setnFileSize((int) file.length());
        recording.setnSampleRate(8000);
        recording.setStrDate(date);
        recording.setStrContent("");
        List<FlagModel> flagList = new ArrayList<>();
        // Flag i sits at i seconds and is named f plus i, so f0 is at the very start.
        for (int i = 0; i < flags; i++) {
            FlagModel flag = new FlagModel();
            flag.setnFlagTimeStamp(1000 * i);
            flag.setStrFlagName("f" + i);
            flag.setStrFlagContent("");
            flagList.add(flag);
        }
        // The new row id is set on the returned model so tests can look the recording up later.
        recording.setnId((int) new RecordingRepository().insertRecording(recording, flagList));
        return recording;
    }

    private static void idle() {
        // Runs everything due on the main looper without moving its clock, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int millis) {
        // Moves the main looper's clock forward, which is what lets playback time pass in these
        // tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the list as the recording screen's save button does and waits for its rows. */
    private void openList(int rowCount) throws Exception {
        list = Robolectric.buildActivity(RecordListActivity.class, new Intent(app, RecordListActivity.class)
                .putExtra(app.getString(R.string.intent_notturnback), true)).setup().get();
        rows = list.findViewById(R.id.recordings);
        // rowCount counts date headers too: three recordings on two dates make 5 rows.
        for (int i = 0; i < 1000 && rows.findViewHolderForAdapterPosition(rowCount - 1) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(rowCount, rows.getAdapter().getItemCount());
    }

    private View row(int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int playIcon(int position) {
        ImageView button = row(position).findViewById(R.id.play_btn);
        // Icons are compared by the drawable resource they were created from, as the shadow
        // records it.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void tapPlay(int position) {
        row(position).findViewById(R.id.play_btn).performClick();
        idle();
    }

    /** Picks an entry of the row's menu: 0 rename, 1 share, 2 delete. */
    private void menu(int position, int item) {
        row(position).findViewById(R.id.more_btn).performClick();
        idle();
        // The row menu is a popup whose content is a ListView; clicking by position picks the
        // entry.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, item, item);
        idle();
    }

    /**
     * Depth-first search of the view tree for the first EditText, returning null if there is none;
     * it finds the rename field inside the dialog.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Presses the positive button of the latest support AlertDialog and lets its work run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsRecordingsNewestFirstUnderDatesAndSharesAndLeaves() throws Exception {
        // Three recordings on two dates; b, stored after a on the same date, is listed above it.
        store("a", AudioType.WAV, "2024-05-01", 1, 0);
        RecordingModel b = store("b", AudioType.MP3, "2024-05-01", 2, 2);
        store("c", AudioType.WAV, "2024-05-02", 3, 1);

        // Rows are: header 2024-05-02, c, header 2024-05-01, b, a.
        openList(5);
        assertFalse(list.isFinishing());
        assertEquals("2024-05-02", text(0, R.id.item_date));
        assertEquals("c", text(1, R.id.item_file_name));
        assertEquals("2024-05-01", text(2, R.id.item_date));
        assertEquals("a", text(4, R.id.item_file_name));
        assertEquals("MP3", text(3, R.id.item_file_type));
        assertEquals("b", text(3, R.id.item_file_name));
        assertEquals("2", text(3, R.id.item_flag_num));
        assertEquals("00:00:02", text(3, R.id.item_time));
        // 2 s of 16-bit mono at 8000 Hz is 32000 bytes of samples, shown as 31.3KB, so sizes are
        // counted in units of 1024 bytes.
        assertEquals("31.3KB", text(3, R.id.item_file_size));

        // Entry 1 of row 3's menu shares recording b.
        menu(3, 1);
        ShadowActivity.IntentForResult share = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getType().startsWith("audio/"));
        // The chooser wraps a send carrying the file's own Uri.
        assertEquals(Uri.fromFile(new File(dir, "b.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        list.onBackPressed();
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // With a default of true, this passes only when the extra is present and false.
        assertFalse(back.getBooleanExtra(app.getString(R.string.intent_autostart), true));
        list.findViewById(R.id.record).performClick();
        Intent record = shadowOf(list).getNextStartedActivity();
        // Here the default is false, so the record button must pass the extra as true.
        assertTrue(record.getBooleanExtra(app.getString(R.string.intent_autostart), false));
        assertTrue(list.isFinishing());
    }

    @Test
    public void renameRenamesFileAndRowButNotToEmptyForbiddenOrTakenNames() throws Exception {
        RecordingModel memo = store("memo", AudioType.WAV, "2024-05-01", 1, 0);
        store("taken", AudioType.WAV, "2024-05-01", 1, 0);
        openList(3);

        // Names tried in order: empty, containing a colon, already taken, then a valid one; each
        // refused try must leave the row and the file as they were.
        for (String name : new String[]{"", "me:mo", "taken", "memo2"}) {
            ShadowToast.reset();
            // Row 2 is memo, because taken was stored later and is row 1 under the header.
            menu(2, 0);
            EditText edit = findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals("memo", edit.getText().toString());
            edit.setText(name);
            confirm();
            if (!name.equals("memo2")) {
                // An empty name is refused without a toast; the other refused names show Rename
                // failed.
                assertEquals(name.isEmpty() ? null : "Rename failed.", ShadowToast.getTextOfLatestToast());
                assertEquals("memo", text(2, R.id.item_file_name));
                assertTrue(new File(dir, "memo.wav").exists());
            }
        }
        // The toast was reset before the last try, so a successful rename shows none.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("memo2", text(2, R.id.item_file_name));
        assertFalse(new File(dir, "memo.wav").exists());
        assertTrue(new File(dir, "memo2.wav").exists());
        // The attempts leave the taken recording's file in place.
        assertTrue(new File(dir, "taken.wav").exists());
        assertEquals("memo2", new RecordingRepository().findRecording(memo.getnId()).getStrFileName());
    }

    @Test
    public void deleteAsksThenRemovesRowStoredRecordingAndFile() throws Exception {
        store("a", AudioType.WAV, "2024-05-01", 1, 0);
        store("b", AudioType.WAV, "2024-05-01", 1, 2);
        openList(3);

        // Row 1 is b, the newer of the two, and menu entry 2 is delete.
        menu(1, 2);
        // Nothing is removed until the dialog is confirmed.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertTrue(new File(dir, "b.wav").exists());
        confirm();

        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("a", text(1, R.id.item_file_name));
        assertFalse(new File(dir, "b.wav").exists());
        assertEquals(1, new RecordingRepository().countRecordings());
    }

    @Test
    public void playPausesResumesCompletesAndOneRowPlaysAtATime() throws Exception {
        store("a", AudioType.WAV, "2024-05-01", 10, 0);
        store("b", AudioType.WAV, "2024-05-01", 10, 1);
        openList(3);

        tapPlay(1);
        assertEquals(R.drawable.ic_pause_36dp, playIcon(1));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.wave_view).getVisibility());
        // 3.1 s on the clock shows as 00:00:03.
        idleFor(3100);
        assertEquals("00:00:03", text(1, R.id.wave_time));

        tapPlay(1);
        assertEquals(R.drawable.ic_play_36dp, playIcon(1));
        // The 2 s that pass while paused do not advance the position.
        idleFor(2000);

        // Resumed where it paused.
        tapPlay(1);
        assertEquals(R.drawable.ic_pause_36dp, playIcon(1));
        idleFor(2000);
        // 3 s before the pause plus 2 s after the resume give 00:00:05.
        assertEquals("00:00:05", text(1, R.id.wave_time));

        // Playing another row stops the first and moves the panel.
        tapPlay(2);
        idleFor(100);
        // Row 1 stops, hides its waveform panel and keeps the last time it showed.
        assertEquals(R.drawable.ic_play_36dp, playIcon(1));
        assertEquals(View.GONE, row(1).findViewById(R.id.wave_view).getVisibility());
        assertEquals(R.drawable.ic_pause_36dp, playIcon(2));
        idleFor(4000);
        // 100 ms plus 4000 ms of playback on row 2 show as 00:00:04.
        assertEquals("00:00:04", text(2, R.id.wave_time));
        assertEquals("00:00:05", text(1, R.id.wave_time));

        // 7 s more takes row 2 past its 10 s end, so it completes and shows the play icon again,
        // and a tap starts it anew.
        idleFor(7000);
        assertEquals(R.drawable.ic_play_36dp, playIcon(2));
        tapPlay(2);
        assertEquals(R.drawable.ic_pause_36dp, playIcon(2));
    }

    @Test
    public void aRowThePlayerRefusesLeavesNoRowPlaying() throws Exception {
        store("a", AudioType.WAV, "2024-05-01", 10, 0);
        store("b", AudioType.WAV, "2024-05-01", 10, 0);
        openList(3);
        // Row 2's file is found through the name shown in that row, and the player is made to
        // refuse it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                new File(dir, text(2, R.id.item_file_name) + ".wav").getPath()), new IOException());

        tapPlay(1);
        tapPlay(2);
        // Starting row 2 stopped row 1, and row 2's own failure leaves it not playing either.
        assertEquals(R.drawable.ic_play_36dp, playIcon(1));
        assertEquals(R.drawable.ic_play_36dp, playIcon(2));
        tapPlay(1);
        // Row 1 can still be played afterwards.
        assertEquals(R.drawable.ic_pause_36dp, playIcon(1));
    }
}
