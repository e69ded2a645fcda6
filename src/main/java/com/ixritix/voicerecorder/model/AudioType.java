package com.ixritix.voicerecorder.model;

/**
 * File type of a recording. Recordings and the file type setting store the ordinal; the name in
 * lower case is the file extension.
 */
public enum AudioType {

    WAV, MP3;

    public static AudioType valueOf(int ordinal) {
        return values()[ordinal];
    }
}
