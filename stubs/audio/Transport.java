// Stand-in for the small audio library (package `audio`) that no registry serves; written from
// its callers (Mp3Recorder, RecorderFactory, MainActivity), with only the members they use.
package audio;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Pulls audio from a RecordSource into a stream.
 */
public interface Transport {
    /**
     * Blocks, pulling audio into the stream, until stop() is called.
     */
    void start(OutputStream outputStream) throws IOException;

    void stop();

    RecordSource getSource();

    interface ChunkCallback {
        void onChunkPulled(Chunk chunk);
    }

    /**
     * Pulls raw PCM: each read of the minimum buffer size is written to the stream as it is and
     * handed to the callback on the main thread.
     */
    class Default implements Transport {
        private static final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final RecordSource source;
        private final ChunkCallback callback;

        public Default(RecordSource source, ChunkCallback callback) {
            this.source = source;
            this.callback = callback;
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            AudioRecord audioRecord = source.getAudioRecord();
            audioRecord.startRecording();
            source.setRecording(true);
            int bufferSize = source.getMinimumBufferSize();
            while (source.isRecording()) {
                byte[] buffer = new byte[bufferSize];
                int read = audioRecord.read(buffer, 0, bufferSize);
                if (read <= 0)
                    continue;
                final PcmChunk chunk = new PcmChunk(read == bufferSize ? buffer
                        : Arrays.copyOf(buffer, read));
                outputStream.write(chunk.toBytes());
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onChunkPulled(chunk);
                        }
                    });
                }
            }
        }

        @Override
        public void stop() {
            source.setRecording(false);
            source.getAudioRecord().stop();
        }

        @Override
        public RecordSource getSource() {
            return source;
        }
    }

    /**
     * 16-bit little-endian PCM samples.
     */
    final class PcmChunk implements Chunk {
        private final byte[] data;

        PcmChunk(byte[] data) {
            this.data = data;
        }

        @Override
        public byte[] toBytes() {
            return data;
        }

        /**
         * Level of the loudest sample in dB of its amplitude: 0 for silence, about 90 at full
         * scale.
         */
        @Override
        public double getDecibel() {
            ShortBuffer samples = ByteBuffer.wrap(data, 0, data.length & ~1)
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int peak = 0;
            while (samples.hasRemaining())
                peak = Math.max(peak, Math.abs(samples.get()));
            return peak == 0 ? 0 : 20 * Math.log10(peak);
        }
    }
}
