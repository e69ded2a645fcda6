/*
 * Drives the main recording screen under Robolectric with WAV chosen as the file type. It taps the
 * record, flag and save buttons and checks the status text, the flag list, the saved-count badge,
 * the database rows and the bytes of the written WAV file. setUp installs a microphone source that
 * returns audio only when a test releases permits, and it adds every byte it hands out to fed.
 * feed can then wait until the screen's size label matches that count. Stored rows are read back
 * through latestRecording, which blocks on the repository's asynchronous load.
 */
package com.ixritix.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixritix.voicerecorder.activity.MainActivity;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.util.StoragePreferences;
import com.sheldon.base.voicerecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The recording screen with WAV as the file type. The test's microphone hands out one buffer of
 * a fixed sample per permit, so the amount of audio is exact.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The one value every fed sample carries; assertWav requires every data sample of a saved file
     * to equal it.
     */
    private static final short SAMPLE = 0x2010;

    /**
     * Starts at zero, so the microphone returns no audio until feed releases permits; each permit
     * lets exactly one read return a full buffer.
     */
    private final Semaphore permits = new Semaphore(0);
    /**
     * Running total of bytes handed to the recorder, compared with the stored file size and the
     * WAV data length.
     */
    private final AtomicInteger fed = new AtomicInteger();
    private ActivityController<MainActivity> controller;
    private MainActivity screen;
    private View record, flag, save;
    private TextView status, timer, size;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Committed synchronously so the file type "0", which the screen shows as WAV, is in place
        // before StoragePreferences and the activity read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_file_type), "0").commit();
        new StoragePreferences(); // reads this test's settings
        // Every read by the recorder's AudioRecord is served here rather than by a device
        // microphone.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
                try {
                    // A read with no free permit gives up after 5 ms and returns 0 bytes, adding
                    // nothing to fed or to the file.
                    if (!permits.tryAcquire(5, TimeUnit.MILLISECONDS))
                        return 0;
                } catch (InterruptedException e) {
                    // An interrupted read is treated like a read with no audio.
                    return 0;
                }
                // Fills the whole requested span with length / 2 little-endian 16-bit samples, so
                // a 4096-byte read yields 2048 copies of SAMPLE.
                ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().put(samples(length / 2));
                fed.addAndGet(length);
                return length;
            }
        });
        // setup() runs create, start and resume, so the views found below exist and the screen
        // shows its ready state.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        record = screen.findViewById(R.id.record);
        flag = screen.findViewById(R.id.flag);
        save = screen.findViewById(R.id.save);
        status = screen.findViewById(R.id.status);
        timer = screen.findViewById(R.id.timer);
        size = screen.findViewById(R.id.size_value);
    }

    /**
     * Records two buffers, flags once, pauses and resumes with no audio in between, records one
     * more buffer and saves; the stored row, its flag and the WAV file must all agree with what
     * the fake microphone gave.
     */
    @Test
    public void recordFlagPauseResumeAndSaveStoresAPlayableWav() throws Exception {
        assertEquals("WAV", text(R.id.file_type));
        assertEquals("Ready", status.getText().toString());

        startRecording();
        assertEquals("Recording", status.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.file_size).getVisibility());
        assertFalse(text(R.id.estimate_value).isEmpty());
        feed(2);
        // Captured before the tap, since the flag is expected to carry the timer text shown at
        // that moment.
        String flagTime = timer.getText().toString();
        tap(flag);
        assertEquals(1, flagList().getAdapter().getItemCount());

        // The record button toggles: this tap pauses and the next one resumes.
        tap(record);
        assertEquals("Paused", status.getText().toString());
        tap(record);
        assertEquals("Recording", status.getText().toString());
        feed(1);
        tap(save);

        assertEquals("Ready", status.getText().toString());
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertEquals("1", badge().getText().toString());

        RecordingModel row = latestRecording();
        assertEquals(0, row.getnFileType());
        // The stored size equals every byte the microphone handed out across both recording spans.
        assertEquals(fed.get(), row.getnFileSize());
        assertEquals(timer.getText().toString(), AudioUtils.formatDuration(row.getnTime()));
        assertWav(new File(row.getStrFilePath(), row.getStrFileName() + ".wav"), fed.get());

        List<FlagModel> flags = new RecordingRepository().getFlags(row.getnId());
        assertEquals(1, flags.size());
        assertEquals(flagTime, flags.get(0).getStrFlagName());
        // The stored timestamp is divided by 1000 before formatting, so it holds milliseconds
        // while the flag name holds the formatted time.
        assertEquals(flagTime, AudioUtils.formatDuration(flags.get(0).getnFlagTimeStamp() / 1000));
    }

    /**
     * Two taps within one timer second yield one flag and leave the flag button unclickable until
     * the timer text changes; a deleted flag must not reach the database.
     */
    @Test
    public void flagsComeOncePerSecondAndADeletedFlagIsNotStored() throws Exception {
        startRecording();
        String first = timer.getText().toString();
        tap(flag);
        tap(flag);
        assertEquals(1, flagList().getAdapter().getItemCount());
        assertFalse(flag.isClickable());

        // Polls until the timer shows a new second, after which the button is expected to accept
        // taps again.
        waitFor(() -> !first.equals(timer.getText().toString()));
        assertTrue(flag.isClickable());
        String second = timer.getText().toString();
        tap(flag);
        assertEquals(2, flagList().getAdapter().getItemCount());

        // Deletes the older flag through the delete control in the first row, leaving only the one
        // taken at the second timestamp.
        tap(flagList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.flag_del));
        assertEquals(1, flagList().getAdapter().getItemCount());
        tap(save);

        List<FlagModel> flags = new RecordingRepository().getFlags(latestRecording().getnId());
        assertEquals(1, flags.size());
        assertEquals(second, flags.get(0).getStrFlagName());
    }

    /**
     * Saving while paused must keep the flag and close the file with the audio recorded so far;
     * the next recording must start with an empty flag list and get its own row.
     */
    @Test
    public void pauseKeepsFlagsAndANewRecordingStartsWithout() throws Exception {
        startRecording();
        feed(1);
        tap(flag);
        tap(record);
        assertEquals("Paused", status.getText().toString());
        assertEquals(1, flagList().getAdapter().getItemCount());
        int recorded = fed.get();

        // saved while paused: the file is closed with the sizes of what was recorded
        tap(save);
        RecordingModel first = latestRecording();
        assertEquals(1, new RecordingRepository().getFlags(first.getnId()).size());
        assertWav(new File(first.getStrFilePath(), first.getStrFileName() + ".wav"), recorded);

        // Advances the main looper's clock one second so the second recording's timestamp-based
        // name differs from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // names are timestamps
        startRecording();
        assertEquals(0, flagList().getAdapter().getItemCount());
        tap(save);
        RecordingModel second = latestRecording();
        assertTrue(second.getnId() != first.getnId());
        // A recording saved without flags yields null from getFlags rather than an empty list.
        assertNull(new RecordingRepository().getFlags(second.getnId()));
        // The badge reads 2 after the second save on this screen.
        assertEquals("2", badge().getText().toString());
    }

    /**
     * Pausing, then taking the activity through pause, stop and destroy, must still add exactly
     * one stored recording whose WAV holds the fed audio.
     */
    @Test
    public void leavingWhilePausedStoresTheRecording() throws Exception {
        int stored = new RecordingRepository().countRecordings();
        startRecording();
        feed(1);
        tap(record);
        controller.pause().stop().destroy();
        assertEquals(stored + 1, new RecordingRepository().countRecordings());
        RecordingModel row = latestRecording();
        assertWav(new File(row.getStrFilePath(), row.getStrFileName() + ".wav"), fed.get());
    }

    /**
     * The storage path lies under a regular file, so no folder can be made there; tapping record
     * must fail with a toast and leave the status at Ready.
     */
    @Test
    public void aFolderThatCannotHoldTheFileLeavesTheScreenReady() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File plain = new File(app.getFilesDir(), "plain");
        assertTrue(plain.createNewFile());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_storage_key), new File(plain, "rec").getPath()).commit();
        tap(record);
        assertEquals("Ready", status.getText().toString());
        assertEquals("Recorder init failed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A first back press only shows a toast; after more than two seconds a press again only
     * toasts, and a second press within the window finishes the screen.
     */
    @Test
    public void backLeavesOnlyOnASecondPressWithinTwoSeconds() {
        // a back press ends in finishAfterTransition on a device; the host's shadow skips it
        screen.finishAfterTransition();
        assertFalse(screen.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());

        // 2001 ms is just past the two-second window, so the next press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        screen.finishAfterTransition();
        assertFalse(screen.isFinishing());
        screen.finishAfterTransition();
        assertTrue(screen.isFinishing());
    }

    /** The badge that stands over the save button. */
    private TextView badge() {
        // Relies on the badge being the second child of the save button's parent.
        return (TextView) ((ViewGroup) save.getParent()).getChildAt(1);
    }

    private static short[] samples(int count) {
        short[] samples = new short[count];
        Arrays.fill(samples, SAMPLE);
        return samples;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView flagList() {
        return screen.findViewById(R.id.flag_list);
    }

    /** Taps record and waits for the timer's first tick. */
    private void startRecording() {
        tap(record);
        // The timer starts at 00:00:00, so any other text means recording runs and its first tick
        // has been shown.
        waitFor(() -> !"00:00:00".equals(timer.getText().toString()));
    }

    /** Lets the microphone hand out this many buffers and waits until the screen counted them. */
    private void feed(int buffers) {
        permits.release(buffers);
        // Both checks are needed: no permits left means the reads happened, and a size label equal
        // to the formatted fed count means the screen has processed them.
        waitFor(() -> permits.availablePermits() == 0
                && AudioUtils.formatFileSize(fed.get()).equals(size.getText().toString()));
    }

    /** A finger down and up on the view, then the button's 100 ms delay. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and point make a click without a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // 150 ms on the main looper's clock covers the button's 100 ms delay before its action
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 tries 10 ms apart, at least five seconds of real time, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Runs whatever the recorder's threads posted to the main thread, since UI updates
            // land only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The newest stored recording, read the way the list screen reads them. */
    private static RecordingModel latestRecording() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<RecordingModel> latest = new AtomicReference<>();
        // The callback may come on another thread, so the result travels back through the
        // AtomicReference and the latch.
        new RecordingRepository().loadAsync(new RecordingRepository.RecordingsCallback() {
            @Override
            public void onLoaded(List<RecordingModel> recordings) {
                latest.set(recordings.get(0));
                done.countDown();
            }

            @Override
            public void onError(String message) {
                // On error the latch is released with no value, so the caller gets null.
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return latest.get();
    }

    /** A 16-bit stereo 44.1 kHz PCM WAV whose header sizes match its data. */
    private static void assertWav(File file, int dataSize) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 44 bytes, so 4096 data bytes, for example, make a 4140-byte file whose
        // RIFF size field reads 4132.
        assertEquals(44 + dataSize, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals(bytes.length - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        // From offset 16: fmt chunk length 16, format 1 (PCM), two channels and 44100 samples a
        // second.
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // Byte rate and block align follow from two channels of two bytes: 44100 × 4 bytes a
        // second and 4 bytes a frame.
        assertEquals(44100 * 4, wav.getInt(28));
        assertEquals(4, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(dataSize, wav.getInt(40));
        // Reads the data back as shorts from offset 44, so any dropped or reordered byte breaks
        // the comparison with SAMPLE.
        short[] data = new short[dataSize / 2];
        wav.position(44);
        wav.asShortBuffer().get(data);
        assertArrayEquals(samples(dataSize / 2), data);
    }
}
