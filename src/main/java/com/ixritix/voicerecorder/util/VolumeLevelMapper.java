/*
 * Turns a single level into input for an audio visualization DbmHandler, writing only the first
 * layer slot.
 */
package com.ixritix.voicerecorder.util;

public class VolumeLevelMapper extends com.cleveroad.audiovisualization.DbmHandler<Float> {
    /**
     * Maps a level of 0-100 to one of four steps and writes it into both output arrays.
     */
    @Override
    protected void onDataReceivedImpl(Float value, int layersCount, float[] dBmArray, float[] ampsArray) {
        Float width = value / 100;
        // Example: 55 gives 0.2, 65 gives 0.6, 80 gives 1, and anything up to 50 gives 0.
        if (width <= 0.5) {
            width = 0f;
        } else if (width > 0.5 && width <= 0.6) {
            width = 0.2f;
        } else if (width > 0.6 && width <= 0.7) {
            width = 0.6f;
        } else if (width > 0.7) {
            width = 1f;
        }
        try {
            // Any exception from these writes, such as one from an empty array, is swallowed.
            dBmArray[0] = width;
            ampsArray[0] = width;
        } catch (Exception ex) {
        }
    }

    public void resetLevel() {
        try {
            calmDownAndStopRendering();
        } catch (Exception ex) {
        }
    }
}
