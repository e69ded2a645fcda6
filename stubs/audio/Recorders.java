// Stand-in for the small audio library (package `audio`) that no registry serves; written from
// its callers (RecorderFactory), with only the members they use.
package audio;

import android.media.AudioFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Recorders {
    private static final int WAV_HEADER_SIZE = 44;

    private Recorders() {
    }

    /**
     * A Recorder that writes what the transport pulls into a PCM WAV file with the standard
     * 44-byte header.
     */
    public static Recorder create(Transport transport, File file) {
        try {
            return new WavRecorder(transport, file);
        } catch (IOException e) {
            throw new RuntimeException("could not open " + file, e);
        }
    }

    private static final class WavRecorder implements Recorder {
        private final Transport transport;
        private final File file;
        private final OutputStream output;
        private Thread pulling;

        WavRecorder(Transport transport, File file) throws IOException {
            this.transport = transport;
            this.file = file;
            this.output = new FileOutputStream(file);
            // placeholder sizes, filled in by stopRecording
            output.write(header(0));
        }

        /**
         * Pulls on a thread of its own until paused or stopped.
         */
        @Override
        public synchronized void startRecording() {
            if (pulling != null)
                return;
            pulling = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        transport.start(output);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "wav-recorder");
            pulling.start();
        }

        @Override
        public synchronized void pauseRecording() {
            if (pulling == null)
                return;
            // the thread may not have marked the source recording yet, so stop until it has left
            try {
                do {
                    transport.stop();
                    pulling.join(50);
                } while (pulling.isAlive());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pulling = null;
        }

        @Override
        public void resumeRecording() {
            startRecording();
        }

        @Override
        public synchronized void stopRecording() {
            pauseRecording();
            try {
                output.close();
                RandomAccessFile wav = new RandomAccessFile(file, "rw");
                try {
                    byte[] header = header(wav.length() - WAV_HEADER_SIZE);
                    wav.seek(0);
                    wav.write(header);
                } finally {
                    wav.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private byte[] header(long dataSize) {
            AudioFormat format = transport.getSource().getConfig();
            int channels = format.getChannelCount();
            int bits = format.getEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
            int blockAlign = channels * bits / 8;
            int sampleRate = format.getSampleRate();
            ByteBuffer b = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (dataSize + 36)).put("WAVE".getBytes());
            b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
            b.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign)
                    .putShort((short) bits);
            b.put("data".getBytes()).putInt((int) dataSize);
            return b.array();
        }
    }
}
