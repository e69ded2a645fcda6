package com.ixritix.voicerecorder.voiceUtils;

/**
 * Gains of a recording, one per frame, as WaveformLoader reads them. The gains array has room for
 * every frame of the file from the start, so it can be read while the loader still fills it.
 */
public class SoundFile {
    private int sampleRate;
    private int samplesPerFrame;
    private float numFramesFloat;
    private int[] frameGains;
    private volatile int numFrames = 0;

    /**
     * numFramesFloat is the file's samples divided by samplesPerFrame, totalFrames the frames it
     * holds.
     */
    public SoundFile(int sampleRate, int samplesPerFrame, float numFramesFloat, int totalFrames) {
        this.sampleRate = sampleRate;
        this.samplesPerFrame = samplesPerFrame;
        this.numFramesFloat = numFramesFloat;
        this.frameGains = new int[totalFrames];
    }

    public void addFrameGain(int gain) {
        frameGains[numFrames] = gain;
        numFrames++;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * Frames read so far.
     */
    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public float getNumFramesFloat() {
        return numFramesFloat;
    }
}
