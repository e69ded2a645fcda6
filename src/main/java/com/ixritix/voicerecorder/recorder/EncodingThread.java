package com.ixritix.voicerecorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Encodes the PCM that the ring buffer holds into MP3 on a thread of its own, with its own Looper
 * and Handler. Each position notification of the AudioRecord encodes one buffer; the message
 * with what 1 encodes what is left, flushes the encoder, closes the stream and ends the Looper.
 */
public class EncodingThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

    private final RingBuffer ringBuffer;
    private final OutputStream outputStream;
    private final int bufferSize;
    private final int channels;
    // LAME's worst case for one call: 1.25 bytes a sample plus 7200
    private final byte[] mp3Buffer;
    private Handler handler;
    private Mp3Recorder.ChunkListener chunkListener;

    public EncodingThread(RingBuffer ringBuffer, OutputStream outputStream, int bufferSize, AudioFormat config) {
        this.ringBuffer = ringBuffer;
        this.outputStream = outputStream;
        this.bufferSize = bufferSize;
        this.channels = config.getChannelCount();
        this.mp3Buffer = new byte[(int) (7200 + bufferSize / 2 * 1.25)];
    }

    public void setChunkListener(Mp3Recorder.ChunkListener chunkListener) {
        this.chunkListener = chunkListener;
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        finish();
                    }
                }
            };
            notifyAll();
        }
        Looper.loop();
    }

    /**
     * Waits until the thread has created its handler.
     */
    public synchronized Handler getHandler() {
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return handler;
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        encode();
    }

    /**
     * Encodes up to bufferSize bytes from the ring buffer and returns the count of PCM bytes
     * taken.
     */
    private int encode() {
        byte[] pcm = new byte[bufferSize];
        int read = ringBuffer.read(pcm, bufferSize);
        if (read > 0) {
            short[] samples = new short[read / 2];
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            int frames = samples.length / channels;
            short[] left = new short[frames];
            // the encoder always takes two channels: mono gives the same samples to both
            short[] right = channels == 1 ? left : new short[frames];
            for (int i = 0; i < frames; i++) {
                left[i] = samples[i * channels];
                if (channels > 1)
                    right[i] = samples[i * channels + 1];
            }
            int encoded = SimpleLame.encode(left, right, frames, mp3Buffer);
            try {
                outputStream.write(mp3Buffer, 0, encoded);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (chunkListener != null)
                chunkListener.onChunk(encoded, Arrays.copyOf(pcm, read));
        }
        return read;
    }

    private void finish() {
        while (encode() > 0) {
        }
        int flushed = SimpleLame.flush(mp3Buffer);
        try {
            outputStream.write(mp3Buffer, 0, flushed);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Looper.myLooper().quit();
    }
}
