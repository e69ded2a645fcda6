/*
 * Static helpers for the recorder: formatting durations and file sizes, building storage and
 * recording file paths, converting units, posting delayed work on a shared Handler, and probing
 * whether the microphone can actually record. checkRecordState opens a short-lived AudioRecord and
 * sorts the outcome into a RecordState value. The path builders take the package name from the
 * context that mainApplication.getAppContext returns.
 */
package com.ixritix.voicerecorder.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.ixritix.voicerecorder.mainApplication;
import com.ixritix.voicerecorder.model.AudioChannel;
import com.ixritix.voicerecorder.model.AudioSampleRate;
import com.ixritix.voicerecorder.model.AudioSource;
import com.ixritix.voicerecorder.model.AudioType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioUtils {
    /**
     * Created when the class is first loaded, so it is bound to the Looper of that thread and
     * every runnable from postDelayed runs there.
     */
    private static final Handler handler = new Handler();

    public static void postDelayed(int delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static audio.RecordSource createAudioConfig(AudioSource source,
                                        AudioChannel channel,
                                        AudioSampleRate sampleRate) {


        // Samples are always 16-bit PCM; the source, channel mask and rate come from the getters
        // of the three arguments.
        return new audio.RecordSource.Default(source.getSource(),
                AudioFormat.ENCODING_PCM_16BIT,
                channel.getChannel(),
                sampleRate.getSampleRate());
    }

    public static String formatDuration(int durationInSeconds) {
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as 01:02:05;
        // hours above 99 simply print more digits.
        int hours = durationInSeconds / 3600;
        int minutes = (durationInSeconds % 3600) / 60;
        int seconds = durationInSeconds % 60;

        String h = padTwoDigits(hours);
        String m = padTwoDigits(minutes);
        String s = padTwoDigits(seconds);
        return h + ":" + m + ":" + s;
    }

    public static String formatShortDuration(int durationInSeconds) {
        String result;
        // Under one hour the hours field is dropped, so 125 seconds gives 02:05; from 3600 on, the
        // full h:m:s form is used.
        if (durationInSeconds < 3600) {
            int minutes = (durationInSeconds % 3600) / 60;
            int seconds = durationInSeconds % 60;
            String m = padTwoDigits(minutes);
            String s = padTwoDigits(seconds);
            result = m + ":" + s;
        } else {
            result = formatDuration(durationInSeconds);
        }
        return result;
    }


    public static int millisToSeconds(int duration) {
        // Adds 0.5 before truncating to round to the nearest second: 1499 ms gives 1, 1500 ms
        // gives 2.
        return (int) ((duration / 1000.0) + 0.5);
    }

    private static String padTwoDigits(int value) {
        // Values 0 to 9 get a leading zero; negative values and values of two or more digits are
        // returned as they are.
        if (value < 0 || value > 9) {
            return "" + value;
        } else {
            return "0" + value;
        }
    }

    public static String formatFileSize(long fileSize) {
        String result;
        long _1MB = 1024 * 1024;
        long _1KB = 1024;
        long _1GB = 1024 * 1024 * 1024;
        // The unit is the largest one whose threshold is reached, and above 100 of that unit the
        // decimal is dropped: 1536 bytes gives 1.5KB, 150 MiB gives 150MB. Formatting uses the
        // default locale, so the decimal separator can differ.
        if (fileSize >= _1GB) {
            result = String.format("%.1fGB", (float) fileSize / _1GB);
        } else if (fileSize >= _1MB) {
            float f = (float) fileSize / _1MB;
            result = String.format(f > 100 ? "%.0fMB" : "%.1fMB", f);
        } else if (fileSize >= _1KB) {
            float f = (float) fileSize / _1KB;
            result = String.format(f > 100 ? "%.0fKB" : "%.1fKB", f);
        } else {
            result = String.format("%dB", fileSize);
        }
        return result;
    }

    public static Context getAppContext() {
        return mainApplication.getAppContext();
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Produces storage/<package>/files/Music; a root that already ends in /Android/data from
     * getStoragePaths gives .../Android/data/<package>/files/Music.
     */
    public static String buildMusicPath(String storage) {
        StringBuilder result = new StringBuilder();

        result.append(storage);
        result.append(File.separator);
        result.append(AudioUtils.getPackageName());
        result.append(File.separator);
        result.append("files");
        result.append(File.separator);
        result.append("Music");


        return result.toString();
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.0 gives 20 px, 1.3 dp at 1.5 gives 2 px.
        return (int) (dp * density + 0.5f);
    }

    public static String buildFilePath(String path, String fileName, int type) {
        // The extension is the lower-cased name of the value AudioType.valueOf returns for the
        // type code.
        return path + File.separator + fileName + "." + AudioType.valueOf(type).toString().toLowerCase();
    }

    public static RecordState checkRecordState() {
        int minBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // The record buffer is 100 times the minimum size, while only one read of minBufferSize
        // samples is attempted below.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 100);

        short[] audioBuffer = new short[minBufferSize];
        // A failure to start is treated as missing permission, and the recorder is released before
        // returning.
        try {
            record.startRecording();
        } catch (Exception e) {
            if (record != null) {
                record.release();
            }
            return RecordState.STATE_NO_PERMISSION;
        }

        RecordState recordState;
        /*
            When the app is granted the permission, this API returns normally but has not
            started, and the recording state is Recording.
            On Android 6.0, with the record permission set to false, the AudioRecord is not started.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (record != null) {
                record.stop();
                record.release();
            }
            recordState = RecordState.STATE_RECORDING;
        } else if (record.read(audioBuffer, 0, audioBuffer.length) <= 0) {
            if (record != null) {
                record.stop();
                record.release();
            }
            recordState = RecordState.STATE_NO_PERMISSION;
        } else {
            if (record != null) {
                record.stop();
                record.release();
            }
            recordState = RecordState.STATE_SUCCESS;
        }
        return recordState;
    }

    public static boolean containsIllegalChars(String str) {
        // Matches if any single character of the class appears anywhere in the string, covering
        // ASCII punctuation plus full-width and CJK punctuation. Letters, digits, spaces, hyphens,
        // underscores and the ASCII double quote are not in the class. The pattern is compiled
        // again on each call.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }

    public enum RecordState {
        STATE_NO_PERMISSION, STATE_RECORDING, STATE_SUCCESS
    }
}
