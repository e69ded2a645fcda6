/*
 * Drives the recording detail screen under Robolectric against real WAV files and the real
 * repository, checking how flags are created, named, deleted and renamed, how the recording is
 * renamed, how clips are shared and what happens when playback fails. Each test writes a sawtooth
 * WAV into the app's files directory, registers its duration with ShadowMediaPlayer and stores it
 * with any flags through RecordingRepository, whose id then opens the screen. open waits for the
 * waveform loader, which reports from another thread, by alternating real sleeps with advancing
 * the main looper. drag, addFlag and tapFlagRow each idle afterwards so posted UI work runs before
 * assertions read the screen or the database.
 */
package com.ixritix.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixritix.voicerecorder.activity.RecodingDetailActivity;
import com.ixritix.voicerecorder.activity.RecordListActivity;
import com.ixritix.voicerecorder.model.AudioType;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.ixritix.voicerecorder.view.WaveformView;
import com.sheldon.base.voicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * NATIVE graphics mode makes drawing onto a Canvas produce real pixels, which the header indicator
 * test reads back from a Bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

    /**
     * The Robolectric application of each test, cast to the app's own class for its files
     * directory, its strings and its tracker.
     */
    private mainApplication app;
    private File dir;

    @Before
    public void setUp() {
        app = (mainApplication) RuntimeEnvironment.getApplication();
        // Recordings are written here and their stored path points here, so renames can be checked
        // on disk.
        dir = app.getFilesDir();
    }

    /** Recordings last 10 s: 102400 samples at 10240 Hz make 100 waveform frames of 100 ms. */
    private int store(String name, FlagModel... flags) throws Exception {
        // The default length matters because open expects exactly 100 waveform frames.
        return store(name, 10, flags);
    }

    /** Writes a mono WAV file of the given seconds, registers it with the media player and stores it. */
    private int store(String name, int seconds, FlagModel... flags) throws Exception {
        File file = new File(dir, name + ".wav");
        // monoWav is given the sample rate and sample count and leaves the stream open for the
        // sample data written below.
        DataOutputStream out = WaveformLoaderTest.monoWav(file, 10240, seconds * 10240);
        for (int i = 0; i < seconds * 10240; i++)
            out.writeShort(Short.reverseBytes((short) ((i % 64) * 400 - 12800)));
        out.close();
        // ShadowMediaPlayer needs media info for a data source before a player can use it; the
        // duration in milliseconds matches the samples written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));

        RecordingModel recording = new RecordingModel();
        recording.setStrFileName(name);
        recording.setStrFilePath(dir.getPath());
        recording.setnFileType(AudioType.WAV.ordinal());
        recording.setnTime(10);
        recording.setnFileSize((int) file.length());
        recording.setnSampleRate(10240);
        recording.setStrDate("2024-05-01");
        recording.setStrContent("");
        // The flags are inserted together with the recording in one call, and the row id comes
        // back as a long that is narrowed for the intent extra.
        return (int) new RecordingRepository().insertRecording(recording, Arrays.asList(flags));
    }

    private static FlagModel flag(int millis, String name) {
        FlagModel flag = new FlagModel();
        flag.setnFlagTimeStamp(millis);
        flag.setStrFlagName(name);
        flag.setStrFlagContent("");
        return flag;
    }

    private static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs every message that has become
        // due, including messages posted with delays of up to that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the detail screen with the list's intent and waits until its waveform has loaded. */
    private static RecodingDetailActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out.
        RecodingDetailActivity detail = Robolectric.buildActivity(RecodingDetailActivity.class, intent)
                .setup().get();
        WaveformView wave = detail.findViewById(R.id.waveView);
        // The loader works on its own thread: the real sleep gives it time and idle delivers what
        // it posted. After up to 1000 rounds, about 10 s of sleeping, the assertion below decides.
        for (int i = 0; i < 1000 && wave.maxPos() < 100; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(100, wave.maxPos());
        // The loader's last report follows its last frame.
        Thread.sleep(50);
        idle();
        return detail;
    }

    /**
     * Opens a stored recording directly by its id, without going through the list.
     */
    private RecodingDetailActivity open(int recordingId) throws Exception {
        return open(new Intent(app, RecodingDetailActivity.class)
                .putExtra(RecodingDetailActivity.EXTRA_DETAIL_ID, recordingId));
    }

    /** Drags the waveform by the given number of 100 ms frames, as a finger moving up does. */
    private static void drag(RecodingDetailActivity detail, int frames) {
        WaveformView wave = detail.findViewById(R.id.waveView);
        // All three events carry the same time, so no time passes between down, move and up.
        long now = SystemClock.uptimeMillis();
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // Moving up by one pixel per frame scrolls forward that many frames: 24 moves 2.4 s ahead,
        // and a negative count moves back.
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300 - frames, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300 - frames, 0));
        idle();
    }

    private static void addFlag(RecodingDetailActivity detail) {
        // Adds a flag at the waveform's current position, if the screen accepts one there.
        detail.findViewById(R.id.btn_detail_flag).performClick();
        idle();
    }

    private static int shownFlags(RecodingDetailActivity detail) {
        // The count includes the recording's own entry at row 0, so a recording without flags
        // shows 1.
        return ((RecyclerView) detail.findViewById(R.id.simple_flag_recycler)).getAdapter().getItemCount();
    }

    /**
     * The row must already be bound, since findViewHolderForAdapterPosition returns null for a row
     * that is not laid out.
     */
    private static void tapFlagRow(RecodingDetailActivity detail, int row) {
        ((RecyclerView) detail.findViewById(R.id.simple_flag_recycler))
                .findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    private static String rowText(RecyclerView rows, int id) {
        // Position 1 is the first recording, under the date header at position 0 of the list.
        return ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void detailFromListAddsAndRenamesFlagAndRecording() throws Exception {
        int id = store("memo");

        // The recording screen's save button opens the list this way.
        ActivityController<RecordListActivity> listController = Robolectric.buildActivity(RecordListActivity.class,
                new Intent(app, RecordListActivity.class)
                        .putExtra(app.getString(R.string.intent_notturnback), true)).setup();
        RecordListActivity list = listController.get();
        RecyclerView rows = list.findViewById(R.id.recordings);
        // Row 0 is the date header, so row 1 being bound means the first recording is shown.
        for (int i = 0; i < 1000 && rows.findViewHolderForAdapterPosition(1) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("memo", rowText(rows, R.id.item_file_name));
        // op_content asks for the detail screen for a result, which the shadow records instead of
        // starting it.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.op_content).performClick();
        idle();
        // Its intent, carrying the recording's id, is reused to build the detail activity.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // The detail screen covers the list.
        listController.pause().stop();
        RecodingDetailActivity detail = open(request.intent);
        // The action bar title is the file name after four spaces.
        assertEquals("    memo", detail.getSupportActionBar().getTitle().toString());
        assertEquals(1, shownFlags(detail));

        // Drag to 2.4 s and add a flag: it is selected, named by its rounded second.
        drag(detail, 24);
        addFlag(detail);
        // The entry count goes from 1 to 2: the recording's entry plus the new flag.
        assertEquals(2, shownFlags(detail));
        EditText title = detail.findViewById(R.id.edit_mark_title);
        // 2.4 s rounds to second 2, formatted as hours, minutes and seconds in both the editable
        // title and the time text.
        assertEquals("00:00:02", title.getText().toString());
        assertEquals("00:00:02", ((TextView) detail.findViewById(R.id.text_mark_time)).getText().toString());
        // Focus is given before typing, as a user's edit would have it.
        title.requestFocus();
        title.setText("Intro");
        idle();

        // Select the recording's own entry and give the recording a new name.
        tapFlagRow(detail, 0);
        assertEquals("memo", title.getText().toString());
        title.setText("memo2");
        idle();

        // The up button finishes the screen with its edits saved, which the stored flag and the
        // renamed file confirm.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(detail.isFinishing());
        assertEquals(RecodingDetailActivity.RESULT_CHANGED, shadowOf(detail).getResultCode());

        List<FlagModel> stored = new RecordingRepository().getFlags(id);
        // Only the added flag is stored; the recording's entry is not a flag.
        assertEquals(1, stored.size());
        assertEquals(2400, stored.get(0).getnFlagTimeStamp());
        assertEquals("Intro", stored.get(0).getStrFlagName());
        assertEquals("memo2", new RecordingRepository().findRecording(id).getStrFileName());
        // The rename moves the file on disk, not only the stored name.
        assertTrue(new File(dir, "memo2.wav").exists());
        assertFalse(new File(dir, "memo.wav").exists());
        // Adding the flag is reported to the application's tracker as an add_flag hit.
        assertTrue(app.getTracker().getHits().toString().contains("add_flag"));

        // Back on the list, as the system returns to it: the result first, then the resume.
        shadowOf(list).receiveResult(request.intent, shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        listController.restart().resume();
        idle();
        // The list reloads on its return and shows the new name and one flag.
        assertEquals("memo2", rowText(rows, R.id.item_file_name));
        assertEquals("1", rowText(rows, R.id.item_flag_num));
    }

    @Test
    public void flagsAreUniquePerRoundedSecondAndNotInTheLastSecond() throws Exception {
        // Each drag moves from the previous position. A flag is refused when its rounded second
        // already has one, or when less than a full second of the 10 s remains.
        int id = store("memo");
        RecodingDetailActivity detail = open(id);

        drag(detail, 24);   // 2400 ms: second 2
        addFlag(detail);
        assertEquals(2, shownFlags(detail));

        drag(detail, -9);   // 1500 ms rounds to second 2 too
        addFlag(detail);
        // Still 2: 1500 ms rounds up to second 2, which the 2400 ms flag already holds, so halves
        // round up.
        assertEquals(2, shownFlags(detail));

        drag(detail, 10);   // 2500 ms rounds to second 3
        addFlag(detail);
        assertEquals(3, shownFlags(detail));

        drag(detail, 67);   // 9200 ms: less than a second left
        addFlag(detail);
        // 9200 ms leaves 800 ms of the recording, less than a second, so no flag is added.
        assertEquals(3, shownFlags(detail));

        drag(detail, -2);   // 9000 ms: exactly a second left
        addFlag(detail);
        // The recording's entry plus three flags; 9000 ms leaves exactly 1000 ms and is accepted.
        assertEquals(4, shownFlags(detail));

        List<FlagModel> stored = new RecordingRepository().getFlags(id);
        // The stored flags keep their exact milliseconds rather than their rounded seconds, listed
        // in the order they were added, which here is also time order.
        assertEquals(Arrays.asList(2400, 2500, 9000), Arrays.asList(stored.get(0).getnFlagTimeStamp(),
                stored.get(1).getnFlagTimeStamp(), stored.get(2).getnFlagTimeStamp()));
        // The flag added at 2500 ms is named by its rounded second, 3.
        assertEquals("00:00:03", stored.get(1).getStrFlagName());
    }

    @Test
    public void recordingEntryIsNeverDeletedAndAnUntitledFlagGoesUnasked() throws Exception {
        // Three flags whose names equal their own times, which the screen treats as untitled.
        int id = store("memo", flag(3000, "00:00:03"), flag(6000, "00:00:06"), flag(8000, "00:00:08"));
        RecodingDetailActivity detail = open(id);
        // Three flags plus the recording's own entry.
        assertEquals(4, shownFlags(detail));

        // The recording's entry has a title of its own, so deleting it asks first; even a yes
        // keeps it.
        detail.findViewById(R.id.btn_flag_delete).performClick();
        idle();
        // The question is a support AlertDialog, and its positive button answers yes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, shownFlags(detail));
        // Both the screen and the database still hold all three flags.
        assertEquals(3, new RecordingRepository().getFlags(id).size());

        // A flag still named by its time is deleted without a question, from its row or the
        // header; a row above the selected one leaves the selection on its flag, and every
        // other flag keeps its name.
        tapFlagRow(detail, 3);
        ((RecyclerView) detail.findViewById(R.id.simple_flag_recycler)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.btn_simple_delete_flag).performClick();
        idle();
        // The 3000 ms flag in row 1 is gone without a dialog, and the selection stays on the 8000
        // ms flag even though its row moved from 3 to 2.
        assertEquals(3, shownFlags(detail));
        assertEquals("00:00:08", ((EditText) detail.findViewById(R.id.edit_mark_title)).getText().toString());
        // The header button deletes the selected 8000 ms flag and then the 6000 ms one, both
        // without asking.
        for (int i = 0; i < 2; i++) {
            detail.findViewById(R.id.btn_flag_delete).performClick();
            idle();
        }
        // Only the first delete, on the recording's entry, showed a dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, shownFlags(detail));
        // Once no flags are left, the repository returns null rather than an empty list.
        assertNull(new RecordingRepository().getFlags(id));
    }

    @Test
    public void aFileThePlayerRefusesTakesNoFlagAndNoReplay() throws Exception {
        int id = store("memo", flag(3000, "00:00:03"));
        // The player throws an IOException when given this file, as it would for a file it cannot
        // open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(dir, "memo.wav").getPath()), new IOException());
        RecodingDetailActivity detail = open(id);

        addFlag(detail);
        // The count stays at 2, the recording plus its stored flag: the refused file takes no new
        // flag.
        assertEquals(2, shownFlags(detail));
        tapFlagRow(detail, 1);
        detail.findViewById(R.id.btn_flag_replay_mark).performClick();
        idle();
        // After the replay attempt the flag button is still enabled.
        assertTrue(detail.findViewById(R.id.btn_detail_flag).isEnabled());
    }

    @Test
    public void aCancelledClipLeavesTheNextClipWhole() throws Exception {
        // 45 s with flags at 1 s and 35 s: clip a runs from 1 s to 35 s, 34 s long, and clip b
        // from 35 s to the end, 10 s. open is not used because it expects a 10 s waveform of 100
        // frames.
        int id = store("memo", 45, flag(1000, "a"), flag(35000, "b"));
        RecodingDetailActivity detail = Robolectric.buildActivity(RecodingDetailActivity.class, new Intent(app,
                RecodingDetailActivity.class).putExtra(RecodingDetailActivity.EXTRA_DETAIL_ID, id)).setup().get();

        // The 34 s clip shows its progress, and the user cancels it; the 10 s clip follows.
        for (int row = 1; row <= 2; row++) {
            tapFlagRow(detail, row);
            detail.findViewById(R.id.btn_flag_share_mark).performClick();
            // Waits, for up to 500 rounds of 10 ms sleeps, for a share to be started for a result;
            // getNextStartedActivityForResult also takes that intent off the shadow's queue.
            for (int i = 0; i < 500 && shadowOf(detail).getNextStartedActivityForResult() == null; i++) {
                Thread.sleep(10);
                idle();
            }
            // The progress shown for the long clip is a platform AlertDialog, not the support one,
            // and its positive button cancels the clip.
            if (row == 1)
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // A 44-byte WAV header plus 10 s × 10240 Hz × 2 bytes per mono 16-bit sample: the second
        // clip is complete even though the first was cancelled.
        assertEquals(44 + 10 * 20480, new File(dir, "memo_b.wav").length());
    }

    @Test
    public void backKeepsARenamedFlag() throws Exception {
        int id = store("memo", flag(3000, "00:00:03"));
        RecodingDetailActivity detail = open(id);
        tapFlagRow(detail, 1);
        ((EditText) detail.findViewById(R.id.edit_mark_title)).setText("Intro");
        // Back is pressed right after typing, without idling, and the new flag name is still
        // stored.
        detail.onBackPressed();
        idle();
        assertTrue(detail.isFinishing());
        assertEquals("Intro", new RecordingRepository().getFlags(id).get(0).getStrFlagName());
    }

    @Test
    public void takenOrForbiddenRecordingNameIsRefused() throws Exception {
        int id = store("memo");
        store("taken");
        RecodingDetailActivity detail = open(id);
        EditText title = detail.findViewById(R.id.edit_mark_title);

        // A name that another recording already uses and a name containing a colon are both
        // refused.
        for (String name : new String[]{"taken", "me:mo"}) {
            ShadowToast.reset();
            title.requestFocus();
            // Robolectric keeps the activity's focused view apart: tell it, as the window would.
            shadowOf(detail).setCurrentFocus(title);
            title.setText(name);
            // A touch outside the title ends the edit, as the screen handles it.
            long now = SystemClock.uptimeMillis();
            detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 450, 0));
            idle();
            assertFalse(title.hasFocus());
            // A refused rename shows a toast and puts the old name back in the field.
            assertEquals("Rename failed.", ShadowToast.getTextOfLatestToast());
            assertEquals("memo", title.getText().toString());
        }
        // Nothing has changed on disk, in the database or in the action bar title.
        assertTrue(new File(dir, "memo.wav").exists());
        assertEquals("memo", new RecordingRepository().findRecording(id).getStrFileName());
        assertEquals("    memo", detail.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void headerIndicatorIsGreenAndACancelledDragEnds() throws Exception {
        RecodingDetailActivity detail = open(store("memo"));
        // The indicator follows the flag time in the header; at 1 px a weight its right line runs
        // along row 7.
        View time = detail.findViewById(R.id.text_mark_time);
        // The indicator is the view right after the time text in their shared parent.
        View indicator = ((ViewGroup) time.getParent()).getChildAt(((ViewGroup) time.getParent()).indexOfChild(time) + 1);
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // The pixel two in from the right edge, on row 7, must be pure green.
        assertEquals(Color.GREEN, bitmap.getPixel(indicator.getWidth() - 2, 7));

        // A parent taking the gesture ends the drag, so the waveform follows playback again.
        WaveformView wave = detail.findViewById(R.id.waveView);
        long now = SystemClock.uptimeMillis();
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // No up event follows: the cancel alone has to end the drag.
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 300, 0));
        assertFalse(wave.isDraggingView());
    }
}
