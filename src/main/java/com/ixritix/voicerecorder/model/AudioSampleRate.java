/*
 * The one recording sample rate on offer, with its value in hertz.
 */
package com.ixritix.voicerecorder.model;

public enum AudioSampleRate {

    HZ_44100;

    public int getSampleRate() {
        return 44100;
    }
}
