// Stand-in for the small audio library (package `audio`) that no registry serves; written from
// its callers (Mp3Recorder, RecorderFactory, MainActivity), with only the members they use.
package audio;

/**
 * A recording into one file.
 */
public interface Recorder {
    void startRecording();

    void stopRecording();

    void pauseRecording();

    void resumeRecording();
}
