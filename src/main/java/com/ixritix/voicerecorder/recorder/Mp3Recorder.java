/*
 * Records PCM audio from a RecordSource and feeds it to a native MP3 encoder on a separate thread,
 * with output going to a file stream. The constructor opens the output stream, builds a PcmEncoder
 * transport whose BufferSink copies each read into a shared RingBuffer, and starts an
 * EncodingThread that is given that buffer and the stream. startRecording runs the capture loop on
 * a new thread. pauseRecording clears the source's recording flag so that loop ends, and
 * resumeRecording sets the flag again and starts a new loop. stopRecording halts capture, signals
 * the encoding thread and waits for it.
 */
package com.ixritix.voicerecorder.recorder;

import audio.Chunk;
import audio.RecordSource;
import audio.Recorder;
import audio.Transport;
import audio.WriteAction;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mp3Recorder implements Recorder {

    private static final String TAG = Mp3Recorder.class.getSimpleName();

    static {
        // Loads the native library behind the SimpleLame native methods; it runs once when the
        // class is initialized, before any constructor.
        System.loadLibrary("mp3lame");
    }

    protected Transport transport;
    protected File outputFile;
    private AudioRecord audioRecord = null;
    private FileOutputStream output = null;
    private boolean paused = false;
    private EncodingThread encodingThread;
    private RingBuffer ringBuffer;
    private FileOutputStream outputStream;
    private RecordSource source;
    private int bufferSize;
    private int sampleRate;

    public Mp3Recorder(
            RecordSource source,
            Transport.ChunkCallback callback,
            File outputFile) throws IOException {
        this.transport = new PcmEncoder(source, callback, new BufferSink());
        this.source = source;
        this.sampleRate = source.getSampleRate();
        this.outputFile = outputFile;
        this.outputStream = openStream(outputFile);
        configure();
    }

    public void startRecording() {
        // Runs the blocking capture loop off the calling thread; transport.start returns only once
        // the source stops recording.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    transport.start(outputStream);
                } catch (IOException e) {
                    new RuntimeException(e);
                }
            }
        }).start();
    }

    private FileOutputStream openStream(File file) {
        if (file == null) {
            throw new RuntimeException("file is null !");
        }
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(
                    "could not build OutputStream from this file" + file.getName(), e);
        }
    }

    @Override
    public void stopRecording() {
        // Capture is halted (flag cleared, AudioRecord stopped) before the encoding thread gets
        // its stop message. The join that follows blocks the caller until that thread exits, and
        // an interrupt only prints the stack trace.
        transport.stop();
        // what 1 tells the encoding thread to stop
        Message.obtain(encodingThread.getHandler(), 1).sendToTarget();
        Log.d(TAG, "waiting for encoding thread");
        try {
            encodingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "done encoding thread");
    }

    @Override
    public void pauseRecording() {
        // The record loop checks this flag on each pass, so the capture thread ends after its
        // current read; AudioRecord itself is not stopped here.
        transport.getSource().setRecording(false);
    }

    @Override
    public void resumeRecording() {
        transport.getSource().setRecording(true);
        startRecording();
    }

    private void configure() throws IOException {
        int frameSize = source.getMinimumBufferSize();

        // Rounds the minimum buffer size up to a multiple of 512. For example, 3000 leaves a
        // remainder of 440, so 72 is added, giving 3072.
        if (frameSize % 512 != 0) {
            frameSize += (512 - frameSize % 512);
            Log.d(TAG, "Frame size: " + frameSize);
        }

        // For that example bufferSize is 6144, and the ring buffer holds 30 of those, 184320
        // bytes.
        bufferSize = frameSize * 2;

        ringBuffer = new RingBuffer(bufferSize * 30);

        // Initialize lame encoder
        // mp3 sampling rate is the same as the recorded pcm sampling rate
        SimpleLame.initEncoder(sampleRate, 2, sampleRate, 32);

        // Create and run thread used to encode data
        encodingThread = new EncodingThread(ringBuffer, outputStream, bufferSize, source.getConfig());
        // Works only because the constructor always builds transport as a PcmEncoder.
        encodingThread.setChunkListener(((PcmEncoder) transport).chunkListener);
        encodingThread.start();

        // Makes the encoding thread the AudioRecord position listener, with its callbacks
        // delivered through the thread's own handler.
        source.getAudioRecord().setRecordPositionUpdateListener(encodingThread, encodingThread.getHandler());
        source.getAudioRecord().setPositionNotificationPeriod(512);
    }

    /**
     * Callback handed to the encoding thread for reporting encoded chunks; PcmEncoder supplies the
     * implementation.
     */
    public interface ChunkListener {
        void onChunk(int encodedBytes, byte[] data);
    }

    final class PcmEncoder extends RecorderBase {

        /**
         * Wraps the data in an AudioChunk carrying the encoded byte count and posts it to the main
         * thread; with no callback, nothing is built or posted.
         */
        public ChunkListener chunkListener = new ChunkListener() {
            @Override
            public void onChunk(int encodedBytes, byte[] data) {
                if (PcmEncoder.this.callback != null) {
                    AudioChunk chunk = new AudioChunk(data);
                    chunk.setEncodedBytes(encodedBytes);
                    postChunk(chunk);
                }
            }
        };
        private final WriteAction writer;

        public PcmEncoder(RecordSource source, Transport.ChunkCallback callback, WriteAction writer) {
            super(source, callback);
            this.writer = writer;
        }

        @Override
        void recordLoop(AudioRecord audioRecord, int bufferSize, OutputStream outputStream) throws IOException {

            // Reads chunks of the source's minimum buffer size, not the outer class's rounded
            // bufferSize, until the recording flag is cleared.
            while (recordSource.isRecording()) {
                AudioChunk chunk = new AudioChunk(new byte[bufferSize]);

                int read = audioRecord.read(chunk.toBytes(), 0, bufferSize);

                // Reads returning an error code (negative) are skipped. For other reads, the count
                // read becomes the number of bytes copied.
                if (read >= 0) {
                    ((BufferSink) writer).setOffset(read);

                    writer.write(chunk.toBytes(), outputStream);
                }
            }
        }

    }

    /**
     * Copies the first offset bytes of each buffer into the ring buffer; any bytes beyond the ring
     * buffer's free space are not written.
     */
    public class BufferSink implements WriteAction {

        private int offset = 0;
        /**
         * The first buffer written through this sink is discarded. The flag belongs to the sink,
         * and one sink serves the recorder for its whole life, so later resumes do not drop
         * another buffer.
         */
        private boolean first = true;

        public void setOffset(int offset) {
            this.offset = offset;
        }

        @Override
        public void write(byte[] buffer, OutputStream outputStream) throws IOException {
            if (Mp3Recorder.this.ringBuffer != null && !this.first) {
                Mp3Recorder.this.ringBuffer.write(buffer, this.offset);
            }
            this.first = false;
        }
    }

    public final class AudioChunk implements Chunk {

        final byte[] data;
        private int encodedBytes = 0;

        public int getEncodedBytes() {
            return encodedBytes;
        }

        public void setEncodedBytes(int encodedBytes) {
            this.encodedBytes = encodedBytes;
        }

        AudioChunk(byte[] data) {
            this.data = data;
        }

        @Override
        public byte[] toBytes() {
            return data;
        }

        /**
         * Takes the largest non-negative sample, divides it by 0.6 and converts to decibels,
         * truncated to a whole number; for example a peak of 600 gives 1000, and 20 × log10(1000)
         * = 60. Negative samples never raise the peak above its starting value of 0.
         */
        @Override
        public double getDecibel() {
            short[] shorts = toShortArray();

            short max = 0;
            for (short sample : shorts) {
                if (sample >= max)
                    max = sample;
            }

            double pa = max / 0.6;
            double decibels = 20 * Math.log10(pa);

            return (int) decibels;
        }

        public short[] toShortArray() {
            short[] shorts = new short[data.length / 2];
            // turn the bytes into little endian shorts
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            return shorts;
        }

    }

    /**
     * Shared transport logic: start opens the AudioRecord, sets the recording flag and runs
     * recordLoop, which does nothing here until a subclass overrides it.
     */
    abstract class RecorderBase implements Transport {

        final Transport.ChunkCallback callback;
        final RecordSource recordSource;
        private final MainThreadPoster poster = new MainThreadPoster();

        RecorderBase(RecordSource source, Transport.ChunkCallback callback) {
            this.recordSource = source;
            this.callback = callback;
        }

        void recordLoop(AudioRecord audioRecord, int bufferSize, OutputStream outputStream)
                throws IOException {
        }

        @Override
        public void stop() {
            recordSource.setRecording(false);
            recordSource.getAudioRecord().stop();
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            AudioRecord audioRecord = startRecord();
            recordLoop(audioRecord, recordSource.getMinimumBufferSize(), outputStream);
        }

        @Override
        public RecordSource getSource() {
            return recordSource;
        }

        AudioRecord startRecord() {
            AudioRecord audioRecord = recordSource.getAudioRecord();
            audioRecord.startRecording();
            recordSource.setRecording(true);
            return audioRecord;
        }

        void postChunk(final Chunk chunk) {
            poster.post(new Runnable() {
                @Override
                public void run() {
                    callback.onChunkPulled(chunk);
                }
            });
        }
    }

    /**
     * Posts runnables to the main looper through one static Handler, so chunk callbacks always run
     * on the main thread.
     */
    final static class MainThreadPoster {
        private static final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void post(Runnable r) {
            mainHandler.post(r);
        }
    }
}
