/*
 * Maps the two channel choices to Android AudioFormat input channel masks for audio capture.
 */
package com.ixritix.voicerecorder.model;

import android.media.AudioFormat;

public enum AudioChannel {

    STEREO, MONO;

    public  int getChannel() {
        int channel;
        switch (this) {
            case MONO:
                channel = AudioFormat.CHANNEL_IN_MONO;
                break;
            // STEREO lands here, as would any constant without its own case.
            default:
                channel = AudioFormat.CHANNEL_IN_STEREO;
                break;
        }
        return channel;
    }

}
