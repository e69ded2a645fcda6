/*
 * Builds Recorder instances: one overload delegates to the audio library's Recorders.create for a
 * given transport, and the other builds an Mp3Recorder.
 */
package com.ixritix.voicerecorder.recorder;

import audio.RecordSource;
import audio.Recorder;
import audio.Recorders;
import audio.Transport;

import java.io.File;
import java.io.IOException;

public class RecorderFactory {

    public static Recorder createRecorder(
            Transport transport,
            File outputFile) {
        return Recorders.create(transport, outputFile);
    }

    /**
     * This overload always returns an Mp3Recorder, which starts its encoding thread during
     * construction.
     */
    public static Recorder createRecorder(
            RecordSource source,
            Transport.ChunkCallback callback,
            File outputFile) throws IOException {
        return new Mp3Recorder(source, callback, outputFile);
    }

}
