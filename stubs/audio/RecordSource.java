// Stand-in for the small audio library (package `audio`) that no registry serves; written from
// its callers (Mp3Recorder, EncodingThread, AudioUtils), with only the members they use.
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Where audio comes from: one AudioRecord and the format it records with.
 */
public interface RecordSource {
    AudioRecord getAudioRecord();

    int getMinimumBufferSize();

    int getSampleRate();

    AudioFormat getConfig();

    boolean isRecording();

    void setRecording(boolean recording);

    /**
     * Owns one AudioRecord sized by the minimum buffer size of its format.
     */
    class Default implements RecordSource {
        private final AudioFormat config;
        private final int audioSource;
        private final int minimumBufferSize;
        private AudioRecord audioRecord;
        private volatile boolean recording;

        public Default(int audioSource, int encoding, int channelMask, int sampleRate) {
            this.audioSource = audioSource;
            this.config = new AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setChannelMask(channelMask)
                    .setSampleRate(sampleRate)
                    .build();
            // AudioRecord takes whole frames only, so the size is rounded up to one
            int frameSize = config.getChannelCount()
                    * (encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
            int size = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
            this.minimumBufferSize = (size + frameSize - 1) / frameSize * frameSize;
        }

        @Override
        public synchronized AudioRecord getAudioRecord() {
            if (audioRecord == null) {
                audioRecord = new AudioRecord(audioSource, config.getSampleRate(),
                        config.getChannelMask(), config.getEncoding(), minimumBufferSize);
            }
            return audioRecord;
        }

        @Override
        public int getMinimumBufferSize() {
            return minimumBufferSize;
        }

        @Override
        public int getSampleRate() {
            return config.getSampleRate();
        }

        @Override
        public AudioFormat getConfig() {
            return config;
        }

        @Override
        public boolean isRecording() {
            return recording;
        }

        @Override
        public void setRecording(boolean recording) {
            this.recording = recording;
        }
    }
}
