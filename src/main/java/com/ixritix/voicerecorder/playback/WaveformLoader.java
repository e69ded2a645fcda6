package com.ixritix.voicerecorder.playback;

import com.ixritix.voicerecorder.voiceUtils.AudioWAVFileSplitter;
import com.ixritix.voicerecorder.voiceUtils.SoundFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Reads a recording's frame gains into a SoundFile on a thread of its own, and cuts spans of WAV
 * and MP3 recordings. WAV: 16-bit PCM, 1024 samples a frame, the gain is the square root of the
 * frame's peak sample. MP3: one MPEG audio frame a frame, the gain is its largest global gain.
 */
public class WaveformLoader {

    public interface WaveformListener {
        /**
         * Returning false cancels the load.
         */
        boolean onProgress(double fractionComplete);

        /**
         * start is the first frame added since the last update, end the frames of the whole file,
         * data the gains read so far.
         */
        boolean onUpdate(int start, int end, int[] data);

        boolean onCompleted(boolean cancelled, int[] waveformData);
    }

    private static final int WAV_SAMPLES_PER_FRAME = 1024;
    private static final int MAX_MP3_FRAME = 4096;

    // Bitrates in kbps by bitrate index: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I and
    // layers II/III.
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private volatile SoundFile soundFile;
    private volatile boolean cancelled = false;

    public void loadFile(final String path, final int updateMillis, final WaveformListener listener) {
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(path, updateMillis, listener);
            }
        }).start();
    }

    public SoundFile getSoundFile() {
        return soundFile;
    }

    public void stopLoading() {
        cancelled = true;
    }

    private void load(String path, int updateMillis, WaveformListener listener) {
        boolean mp3 = path.toLowerCase().endsWith(".mp3");
        DataInputStream in = null;
        try {
            int wavBlockBytes = 0;
            long wavDataLeft = 0;
            if (mp3) {
                // A first pass counts the frames, so that the whole file's length is known.
                in = openMp3(path);
                byte[] frame = new byte[MAX_MP3_FRAME];
                int frames = 0, sampleRate = 44100, samplesPerFrame = 1152;
                while (readMp3Frame(in, frame) > 0) {
                    if (frames++ == 0) {
                        sampleRate = mp3SampleRate(header(frame));
                        samplesPerFrame = mp3SamplesPerFrame(header(frame));
                    }
                }
                in.close();
                soundFile = new SoundFile(sampleRate, samplesPerFrame, frames, frames);
                in = openMp3(path);
            } else {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
                in.readFully(new byte[12]);
                long pos = 12;
                int channels = 1, sampleRate = 44100;
                byte[] id = new byte[4];
                while (true) {
                    in.readFully(id);
                    int size = Integer.reverseBytes(in.readInt());
                    pos += 8;
                    String tag = new String(id, "US-ASCII");
                    if (tag.equals("data")) {
                        long fileLeft = new File(path).length() - pos;
                        // A header left unfinished gives no size: the data runs to the end.
                        wavDataLeft = (size <= 0 || size > fileLeft) ? fileLeft : size;
                        break;
                    }
                    if (tag.equals("fmt ")) {
                        in.readShort();
                        channels = Short.reverseBytes(in.readShort());
                        sampleRate = Integer.reverseBytes(in.readInt());
                        in.readFully(new byte[size - 8 + (size & 1)]);
                    } else {
                        in.readFully(new byte[size + (size & 1)]);
                    }
                    pos += size + (size & 1);
                }
                wavBlockBytes = 2 * channels;
                long samples = wavDataLeft / wavBlockBytes;
                soundFile = new SoundFile(sampleRate, WAV_SAMPLES_PER_FRAME,
                        (float) samples / WAV_SAMPLES_PER_FRAME,
                        (int) ((samples + WAV_SAMPLES_PER_FRAME - 1) / WAV_SAMPLES_PER_FRAME));
            }

            int total = soundFile.getFrameGains().length;
            // The load reports in steps of about a hundredth of the file.
            int step = Math.max(1, total / 100);
            byte[] buffer = new byte[Math.max(MAX_MP3_FRAME, WAV_SAMPLES_PER_FRAME * wavBlockBytes)];
            int updateStart = 0;
            int n = 0;
            long lastUpdate = System.currentTimeMillis();
            while (!cancelled && n < total) {
                int gain;
                if (mp3) {
                    if (readMp3Frame(in, buffer) <= 0)
                        break;
                    gain = mp3Gain(buffer, header(buffer));
                } else {
                    int len = (int) Math.min(wavDataLeft, WAV_SAMPLES_PER_FRAME * wavBlockBytes);
                    in.readFully(buffer, 0, len);
                    wavDataLeft -= len;
                    int peak = 0;
                    for (int i = 0; i + 1 < len; i += 2) {
                        peak = Math.max(peak, Math.abs((short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF))));
                    }
                    gain = (int) Math.sqrt(peak);
                }
                soundFile.addFrameGain(gain);
                n++;

                if (n % step == 0) {
                    if (!listener.onProgress((double) n / total))
                        cancelled = true;
                    long now = System.currentTimeMillis();
                    if (now - lastUpdate >= updateMillis) {
                        listener.onUpdate(updateStart, total, Arrays.copyOf(soundFile.getFrameGains(), n));
                        updateStart = n;
                        lastUpdate = now;
                    }
                }
            }
            if (!cancelled && updateStart < n)
                listener.onUpdate(updateStart, total, Arrays.copyOf(soundFile.getFrameGains(), n));

            listener.onCompleted(cancelled, Arrays.copyOf(soundFile.getFrameGains(), n));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cuts the span of a WAV file through AudioWAVFileSplitter, which reports to the listener.
     */
    public boolean splitWav(String from, String to, int startMillis, int endMillis,
                            AudioWAVFileSplitter.WavSplitterListener listener) {
        AudioWAVFileSplitter splitter = new AudioWAVFileSplitter();
        splitter.setListener(listener);
        boolean ok = splitter.SplitFile(from, to, startMillis, endMillis);
        try {
            splitter.CloseOriginalFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Writes the MPEG audio frames that begin within [startMillis, endMillis) to a new file.
     */
    public void cutMp3(String from, String to, int startMillis, int endMillis,
                       AudioWAVFileSplitter.WavSplitterListener listener) {
        if (listener != null)
            listener.onStart();
        DataInputStream in = null;
        OutputStream out = null;
        try {
            in = openMp3(from);
            out = new BufferedOutputStream(new FileOutputStream(to));
            byte[] frame = new byte[MAX_MP3_FRAME];
            long samples = 0;
            int len;
            while ((len = readMp3Frame(in, frame)) > 0) {
                int h = header(frame);
                long millis = samples * 1000 / mp3SampleRate(h);
                if (millis >= endMillis)
                    break;
                if (millis >= startMillis) {
                    out.write(frame, 0, len);
                    if (listener != null && !listener.onProgress((int) ((millis - startMillis) * 100 / (endMillis - startMillis))))
                        break;
                }
                samples += mp3SamplesPerFrame(h);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (listener != null)
                listener.onCompleted();
        }
    }

    /**
     * Opens an MP3 file after its ID3v2 tag, if it has one.
     */
    private static DataInputStream openMp3(String path) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
        in.mark(10);
        byte[] tag = new byte[10];
        if (in.read(tag) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3') {
            // Syncsafe size, and a footer when flag 0x10 is set.
            int size = (tag[6] & 0x7F) << 21 | (tag[7] & 0x7F) << 14 | (tag[8] & 0x7F) << 7 | (tag[9] & 0x7F);
            in.readFully(new byte[size + ((tag[5] & 0x10) != 0 ? 10 : 0)]);
        } else {
            in.reset();
        }
        return in;
    }

    /**
     * Reads the next whole MPEG audio frame into frame, skipping bytes that begin none. Returns
     * its length, or -1 at the end of the file.
     */
    private static int readMp3Frame(DataInputStream in, byte[] frame) throws IOException {
        int h = 0;
        int count = 0;
        int b;
        while ((b = in.read()) >= 0) {
            h = (h << 8) | b;
            int len = ++count >= 4 ? mp3FrameLength(h) : 0;
            if (len > 0) {
                frame[0] = (byte) (h >> 24);
                frame[1] = (byte) (h >> 16);
                frame[2] = (byte) (h >> 8);
                frame[3] = (byte) h;
                try {
                    in.readFully(frame, 4, len - 4);
                } catch (EOFException e) {
                    return -1;
                }
                return len;
            }
        }
        return -1;
    }

    private static int header(byte[] frame) {
        return (frame[0] & 0xFF) << 24 | (frame[1] & 0xFF) << 16 | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
    }

    /**
     * 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5.
     */
    private static int mp3Version(int h) {
        return (h >> 19) & 3;
    }

    private static int mp3Layer(int h) {
        return 4 - ((h >> 17) & 3);
    }

    private static int mp3SampleRate(int h) {
        int index = (h >> 10) & 3;
        if (index == 3)
            return 0;
        return SAMPLE_RATES[index] >> (mp3Version(h) == 3 ? 0 : mp3Version(h) == 2 ? 1 : 2);
    }

    private static int mp3SamplesPerFrame(int h) {
        if (mp3Layer(h) == 1)
            return 384;
        return (mp3Layer(h) == 3 && mp3Version(h) != 3) ? 576 : 1152;
    }

    /**
     * Length in bytes of the frame that the header h begins, or 0 when h is no valid header.
     */
    private static int mp3FrameLength(int h) {
        int bitrateIndex = (h >> 12) & 15;
        if ((h & 0xFFE00000) != 0xFFE00000 || mp3Version(h) == 1 || mp3Layer(h) == 4
                || bitrateIndex == 0 || bitrateIndex == 15 || mp3SampleRate(h) == 0)
            return 0;
        int row = mp3Version(h) == 3 ? mp3Layer(h) - 1 : (mp3Layer(h) == 1 ? 3 : 4);
        int bitrate = BITRATES[row][bitrateIndex] * 1000;
        int padding = (h >> 9) & 1;
        if (mp3Layer(h) == 1)
            return (12 * bitrate / mp3SampleRate(h) + padding) * 4;
        return mp3SamplesPerFrame(h) / 8 * bitrate / mp3SampleRate(h) + padding;
    }

    /**
     * The largest global gain of a Layer III frame's granules and channels that hold coded data,
     * read from its side information; 0 for silence and for other layers.
     */
    private static int mp3Gain(byte[] frame, int h) {
        if (mp3Layer(h) != 3)
            return 0;
        boolean mpeg1 = mp3Version(h) == 3;
        int channels = ((h >> 6) & 3) == 3 ? 1 : 2;
        // Bit position after the header and its CRC, then past main_data_begin, the private bits
        // and (MPEG-1) scfsi.
        int pos = 32 + (((h >> 16) & 1) == 0 ? 16 : 0);
        pos += mpeg1 ? 9 + (channels == 1 ? 5 : 3) + 4 * channels : 8 + channels;
        int gain = 0;
        for (int i = 0; i < (mpeg1 ? 2 : 1) * channels; i++) {
            // global_gain follows part2_3_length (12 bits) and big_values (9 bits); a granule
            // without coded bits is silent, whatever its global gain.
            if (bits(frame, pos, 12) > 0)
                gain = Math.max(gain, bits(frame, pos + 21, 8));
            pos += mpeg1 ? 59 : 63;
        }
        return gain;
    }

    private static int bits(byte[] bytes, int pos, int count) {
        int value = 0;
        for (int bit = pos; bit < pos + count; bit++) {
            value = (value << 1) | ((bytes[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return value;
    }
}
