/*
 * Maps the two source choices to MediaRecorder.AudioSource constants for audio capture.
 */
package com.ixritix.voicerecorder.model;

import android.media.MediaRecorder;

public enum AudioSource {

    MIC, CAMCORDER;

    public int getSource(){
        int source;
        switch (this) {
            case CAMCORDER:
                source = MediaRecorder.AudioSource.CAMCORDER;
                break;
            // MIC falls through to this branch, so the default case covers it.
            default:
                source = MediaRecorder.AudioSource.MIC;
                break;
        }
        return source;
    }
}
