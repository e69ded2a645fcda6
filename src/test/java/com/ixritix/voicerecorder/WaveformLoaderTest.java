/*
 * Feeds WaveformLoader small WAV and MP3 files built byte by byte, then checks the per-frame
 * gains, the frame counts and the calls it reports, its MP3 cut and its WAV split. load starts an
 * asynchronous load and blocks until onCompleted. Both load and split append their listener calls
 * to calls, so each test's expected list covers every load and split it made. monoWav, mp3Frame
 * and setBits write the header and frame fields the loader parses.
 */
package com.ixritix.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixritix.voicerecorder.playback.WaveformLoader;
import com.ixritix.voicerecorder.voiceUtils.AudioWAVFileSplitter;
import com.ixritix.voicerecorder.voiceUtils.SoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WaveformLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a fresh instance for each test, so the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    /** Loads the file as the list does and returns the loader once it has completed. */
    private WaveformLoader load(File file) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        WaveformLoader loader = new WaveformLoader();
        loader.loadFile(file.getPath(), 1000, new WaveformLoader.WaveformListener() {
            @Override
            public boolean onProgress(double fractionComplete) {
                // Returning true from each callback lets loading continue.
                return true;
            }

            @Override
            public boolean onUpdate(int start, int end, int[] data) {
                calls.add("update " + start + " " + end + " " + Arrays.toString(data));
                return true;
            }

            @Override
            public boolean onCompleted(boolean cancelled, int[] waveformData) {
                calls.add("completed " + cancelled + " " + Arrays.toString(waveformData));
                done.countDown();
                return true;
            }
        });
        // Waits up to ten seconds for completion; the loader is returned either way.
        done.await(10, TimeUnit.SECONDS);
        return loader;
    }

    /** Opens a 16-bit mono PCM WAV file with its 44-byte header written, for the samples. */
    static DataOutputStream monoWav(File file, int sampleRate, int samples) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("RIFF");
        // RIFF size is the 36 header bytes after this field plus the data: 2560 samples give 5156.
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Each reversed int writes two little-endian shorts: 0x10001 gives format 1 and one
        // channel, and 0x100002 below gives block align 2 and 16 bits.
        out.writeInt(Integer.reverseBytes(0x10001));
        out.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate is two bytes per mono sample.
        out.writeInt(Integer.reverseBytes(sampleRate * 2));
        out.writeInt(Integer.reverseBytes(0x100002));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        return out;
    }

    /** 8000 Hz mono: a frame peaking at 10000, one at -32768, then half a frame peaking at 400. */
    private File wav() throws Exception {
        File file = folder.newFile("rec.wav");
        DataOutputStream out = monoWav(file, 8000, 2560);
        for (int i = 0; i < 2560; i++) {
            // Sample 500 sets frame 0's peak to 10000 and sample 1500 sets frame 1's to -32768;
            // other samples run 0..99, and from 2048 on, -(i % 401) reaches -400 at sample 2405.
            int sample = i == 500 ? 10000 : i == 1500 ? -32768 : i < 2048 ? i % 100 : -(i % 401);
            out.writeShort(Short.reverseBytes((short) sample));
        }
        out.close();
        return file;
    }

    /**
     * An MPEG-1 Layer III mono frame at 128 kbps, 44100 Hz, with its two granules' global gains;
     * a granule of gain 210 holds no coded bits, as LAME writes silence.
     */
    private static byte[] mp3Frame(boolean padding, int gain0, int gain1) {
        // 144 × 128000 / 44100 is 417.96, so a frame is 417 bytes, or 418 with padding.
        byte[] frame = new byte[padding ? 418 : 417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (padding ? 0x92 : 0x90);
        frame[3] = (byte) 0xC0;
        // Side information: 18 bits before granule 0, 59 bits a granule, global_gain at bit 21.
        int[] gains = {gain0, gain1};
        for (int i = 0; i < 2; i++) {
            // Granule 0 starts at bit 50 with its gain at bit 71; granule 1 starts at bit 109 with
            // its gain at bit 130.
            int pos = 32 + 18 + 59 * i;
            // The granule's first 12 bits, its coded length, are zero for the silent gain 210 and
            // 700 otherwise.
            setBits(frame, pos, 12, gains[i] == 210 ? 0 : 700);
            setBits(frame, pos + 21, 8, gains[i]);
        }
        return frame;
    }

    /**
     * Writes value most significant bit first and only sets bits, so it needs a zeroed array; pos
     * 71 with 8 bits fills the last bit of byte 8 and the first seven of byte 9.
     */
    private static void setBits(byte[] bytes, int pos, int count, int value) {
        for (int i = 0; i < count; i++) {
            if ((value >> (count - 1 - i) & 1) != 0)
                bytes[(pos + i) / 8] |= 1 << (7 - (pos + i) % 8);
        }
    }

    /**
     * With 1024-sample frames, 2560 samples make 2.5 frames, counted as 3; each gain is the square
     * root of the frame's peak size: 100 from 10000, 181 from 32768, 20 from 400.
     */
    @Test
    public void wavGainsAreRootsOfFramePeaks() throws Exception {
        SoundFile sound = load(wav()).getSoundFile();

        assertEquals(8000, sound.getSampleRate());
        assertEquals(1024, sound.getSamplesPerFrame());
        assertEquals(3, sound.getNumFrames());
        assertEquals(2.5f, sound.getNumFramesFloat(), 0f);
        assertArrayEquals(new int[]{100, 181, 20}, Arrays.copyOf(sound.getFrameGains(), 3));
        // A single update covers all three frames before the completion call.
        assertEquals(Arrays.asList("update 0 3 [100, 181, 20]", "completed false [100, 181, 20]"), calls);
    }

    @Test
    public void mp3GainsAreGlobalGainsOfFramesAfterTheTag() throws Exception {
        // The expected gains are the largest global gain among each frame's granules that hold
        // coded bits, or 0 when none does: 150, 140 and 0.
        File file = folder.newFile("rec.mp3");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An ID3v2 tag of 8 bytes whose content looks like a frame header.
        bytes.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 8, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0, 0, 0, 0, 0});
        byte[] second = mp3Frame(false, 140, 210);
        bytes.write(mp3Frame(false, 100, 150));
        bytes.write(second);
        bytes.write(mp3Frame(true, 210, 210));
        // A short trailing TAG block that must not count as a fourth frame.
        bytes.write(new byte[]{'T', 'A', 'G', 0, 0});
        Files.write(file.toPath(), bytes.toByteArray());

        SoundFile sound = load(file).getSoundFile();
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());
        assertEquals(3, sound.getNumFrames());
        assertEquals(3f, sound.getNumFramesFloat(), 0f);
        assertArrayEquals(new int[]{150, 140, 0}, Arrays.copyOf(sound.getFrameGains(), 3));

        // Frames start every 26.1 ms: only the second starts within 20..50 ms.
        File clip = new File(folder.getRoot(), "clip.mp3");
        // Only whole frames are copied, so the clip must equal the second frame's bytes exactly.
        new WaveformLoader().cutMp3(file.getPath(), clip.getPath(), 20, 50, null);
        assertArrayEquals(second, Files.readAllBytes(clip.toPath()));
    }

    /** Splits as the detail screen's clip share does; the listener answers go to onProgress. */
    private boolean split(File from, File to, int startMillis, int endMillis, final boolean go) {
        // Returns the loader's result, true only when the clip was written.
        return new WaveformLoader().splitWav(from.getPath(), to.getPath(), startMillis, endMillis,
                new AudioWAVFileSplitter.WavSplitterListener() {
                    @Override
                    public void onStart() {
                        calls.add("start");
                    }

                    @Override
                    public boolean onProgress(int progress) {
                        // Answering false cancels the copy.
                        return go;
                    }

                    @Override
                    public void onCompleted() {
                        calls.add("completed");
                    }
                });
    }

    @Test
    public void splitWavWritesHeaderAndSpan() throws Exception {
        File source = wav();
        File clip = new File(folder.getRoot(), "clip.wav");
        boolean ok = split(source, clip, 100, 200, true);

        // 100..200 ms at 8000 Hz are samples 800..1599: 1600 data bytes.
        byte[] in = Files.readAllBytes(source.toPath());
        byte[] out = Files.readAllBytes(clip.toPath());
        assertTrue(ok);
        assertEquals(Arrays.asList("start", "completed"), calls);
        assertEquals(44 + 1600, out.length);
        // Bytes 0..3 and 8..39 are copied from the source, while both size fields are rewritten:
        // the RIFF size becomes 36 + 1600 = 1636.
        assertArrayEquals(Arrays.copyOfRange(in, 0, 4), Arrays.copyOfRange(out, 0, 4));
        assertEquals(1636, ByteBuffer.wrap(out, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(Arrays.copyOfRange(in, 8, 40), Arrays.copyOfRange(out, 8, 40));
        assertEquals(1600, ByteBuffer.wrap(out, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // Source data starts at byte 44, so samples 800..1599 sit at file bytes 1644..3243.
        assertArrayEquals(Arrays.copyOfRange(in, 44 + 1600, 44 + 3200), Arrays.copyOfRange(out, 44, 44 + 1600));
    }

    @Test
    public void splitWavFailsWithoutThrowing() throws Exception {
        File source = wav();
        File missing = new File(folder.getRoot(), "gone.wav");
        // A missing source and a clip in a folder that does not exist both return false.
        assertFalse(split(missing, new File(folder.getRoot(), "clip.wav"), 0, 100, true));
        assertFalse(split(source, new File(folder.getRoot(), "no/clip.wav"), 0, 100, true));

        // A 10 s recording (160000 data bytes, over two copy buffers) whose clip is cancelled.
        File longer = folder.newFile("long.wav");
        DataOutputStream out = monoWav(longer, 8000, 80000);
        out.write(new byte[160000]);
        out.close();
        // onProgress answers false, so the copy stops and the split returns false.
        assertFalse(split(longer, new File(folder.getRoot(), "long_clip.wav"), 0, 10000, false));
        // onStart and onCompleted are still reported once for each of the three failed splits.
        assertEquals(Arrays.asList("start", "completed", "start", "completed", "start", "completed"), calls);
    }
}
