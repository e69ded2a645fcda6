package com.ixritix.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixritix.voicerecorder.activity.MainActivity;
import com.ixritix.voicerecorder.model.AudioChannel;
import com.ixritix.voicerecorder.model.AudioSampleRate;
import com.ixritix.voicerecorder.model.AudioSource;
import com.ixritix.voicerecorder.model.AudioType;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.ixritix.voicerecorder.recorder.EncodingThread;
import com.ixritix.voicerecorder.recorder.Mp3Recorder;
import com.ixritix.voicerecorder.recorder.RingBuffer;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.ixritix.voicerecorder.util.AudioUtils;
import com.sheldon.base.voicerecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * MP3 recording, the default file type. The test's microphone hands out one buffer of a tone per
 * permit and, as the device does, sends the AudioRecord's position notification once a buffer has
 * been handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp3RecordingTest {

    @Test
    public void recordPauseResumeStopWritesMp3OfTheTimeRecorded() throws Exception {
        Mic mic = new Mic(true);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView size = screen.findViewById(R.id.size_value);
        assertEquals("MP3", ((TextView) screen.findViewById(R.id.file_type)).getText().toString());

        tap(screen.findViewById(R.id.record));
        mic.feed(4);
        tap(screen.findViewById(R.id.flag));
        tap(screen.findViewById(R.id.record));
        mic.lastBuffer();
        tap(screen.findViewById(R.id.record));
        mic.feed(4);

        // once the encoder's chunks have reached the screen, it shows the MP3 bytes written
        Object recorder = ReflectionHelpers.getField(screen, "recorder");
        EncodingThread encoder = ReflectionHelpers.getField(recorder, "encodingThread");
        shadowOf(encoder.getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        long written = ((File) ReflectionHelpers.getField(recorder, "outputFile")).length();
        assertTrue(written > 0);
        assertEquals(AudioUtils.formatFileSize(written), size.getText().toString());

        tap(screen.findViewById(R.id.save));
        RecordingRepository repository = new RecordingRepository();
        RecordingModel row = repository.findRecording(1);
        assertEquals(AudioType.MP3, AudioType.valueOf(row.getnFileType()));
        assertEquals(written, row.getnFileSize());
        assertEquals(1, row.getnFlagCount());
        assertEquals(1, repository.getFlags(1).size());
        // the first buffer never reaches the ring buffer
        assertMp3(new File(row.getStrFilePath(), row.getStrFileName() + ".mp3"),
                mic.fed - mic.buffer, 2);
    }

    @Test
    public void stopEncodesAllThatIsLeftInTheRingBuffer() throws Exception {
        Mic mic = new Mic(false);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drain.mp3");
        Mp3Recorder recorder = record(file, AudioChannel.STEREO, mic, 6);

        RingBuffer ringBuffer = ReflectionHelpers.getField(recorder, "ringBuffer");
        assertEquals(0, ringBuffer.read(new byte[1], 1));
        assertMp3(file, mic.fed - mic.buffer, 2);
    }

    @Test
    public void monoSourceIsEncodedAsStereo() throws Exception {
        Mic mic = new Mic(true);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mono.mp3");
        record(file, AudioChannel.MONO, mic, 4);

        assertMp3(file, mic.fed - mic.buffer, 1);
    }

    /** Records the given buffers of the mic into the file straight through Mp3Recorder. */
    private static Mp3Recorder record(File file, AudioChannel channel, Mic mic, int buffers)
            throws Exception {
        Mp3Recorder recorder = new Mp3Recorder(AudioUtils.createAudioConfig(AudioSource.MIC,
                channel, AudioSampleRate.HZ_44100), null, file);
        recorder.resumeRecording();
        mic.feed(buffers);
        recorder.stopRecording();
        return recorder;
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /**
     * The file is nothing but two-channel MPEG-1 Layer III frames at 32 kbps and 44.1 kHz, and
     * they hold the PCM's samples plus LAME's delay and the padding of the last frame.
     */
    private static void assertMp3(File file, long pcmBytes, int channels) throws Exception {
        ByteBuffer mp3 = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        int frames = 0;
        for (int pos = 0; pos < mp3.limit(); frames++) {
            int header = mp3.getInt(pos);
            assertEquals("header at " + pos, 0xFFFB1000, header & 0xFFFFFD00);
            assertNotEquals("mono frame at " + pos, 3, header >>> 6 & 3);
            pos += 104 + (header >>> 9 & 1);
            assertTrue(pos <= mp3.limit());
        }
        long samples = pcmBytes / 2 / channels;
        assertTrue(frames * 1152 >= samples + 576);
        assertTrue(frames * 1152 < samples + 576 + 2 * 1152);
    }

    /**
     * The device's part. Each read waits for a permit, or ends with nothing once the AudioRecord
     * is stopped; a read that begins after a buffer was handed out means the recorder has taken
     * it, and then the position notification goes out the way the native side posts it.
     */
    private static final class Mic {
        final Semaphore permits = new Semaphore(0);
        final Semaphore reading = new Semaphore(0);
        final boolean notify;
        volatile Thread reader;
        volatile long fed;
        volatile int buffer;

        Mic(boolean notify) {
            this.notify = notify;
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
                    return read(record, data, offset, length);
                }
            });
        }

        int read(AudioRecord record, byte[] data, int offset, int length) {
            reader = Thread.currentThread();
            if (notify && fed > 0) {
                ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(record)),
                        ClassParameter.from(int.class, ReflectionHelpers.getStaticField(
                                AudioRecord.class, "NATIVE_EVENT_NEW_POS")),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
            }
            reading.release();
            try {
                while (!permits.tryAcquire(10, TimeUnit.MILLISECONDS)) {
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
                        return 0;
                }
            } catch (InterruptedException e) {
                return 0;
            }
            ShortBuffer tone = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer();
            for (int i = 0; i < length / 2; i++)
                tone.put((short) (8000 * Math.sin(i * 0.06)));
            buffer = length;
            fed += length;
            return length;
        }

        /** Hands out this many buffers and waits until the recorder has taken the last. */
        void feed(int buffers) throws InterruptedException {
            for (int i = 0; i < buffers; i++) {
                reading.acquire();
                permits.release();
            }
            reading.acquire();
            reading.release();
        }

        /** After a pause: the read under way gets its buffer, and the reading thread ends. */
        void lastBuffer() throws InterruptedException {
            reading.acquire();
            permits.release();
            reader.join();
        }
    }
}
