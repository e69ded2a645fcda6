/*
 * Java bindings to native MP3 encoder functions; the native library is loaded by Mp3Recorder's
 * static initializer, not here.
 */
package com.ixritix.voicerecorder.recorder;

public class SimpleLame {

    public static void initEncoder(int inSampleRate, int channelCount, int outSampleRate, int outBitrate) {
        // A fixed quality is passed on every initialization, so callers of initEncoder cannot set
        // it.
        int quality = 7;
        init(inSampleRate, channelCount, outSampleRate, outBitrate, quality);
    }

    public static native void init(int inSampleRate, int channelCount, int outSampleRate, int outBitrate, int quality);

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

}
