/*
 * Holds one MediaPlayer in a field. prepare creates and loads it, play and start run it, pause and
 * stop halt it, and destroy releases it and clears the field. After destroy, the other calls do
 * nothing or return false or 0 until prepare runs again. The playRequested flag separates play,
 * which sets it, from start, which only resumes when it is set; stop and destroy clear it. While
 * playing, a task on the main-thread Handler reposts itself every 200 ms to report the position.
 * Pause, stop, destroy, completion and error each remove that task.
 */
package com.ixritix.voicerecorder.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one recording file through MediaPlayer and reports to its listener on the main thread;
 * while playing it reports the position a few times a second.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface PlayerListener {
        void onStarted();

        void onPrepared();

        void onStopped();

        void onPaused();

        void onCompletion();

        void onError();

        void onProgress(int millis);
    }

    private static final int PROGRESS_MILLIS = 200;

    private Context context;
    private MediaPlayer mediaPlayer;
    private PlayerListener listener;
    private boolean playRequested = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task stops rescheduling itself once playback is no longer running, so the report
            // cycle ends even if nothing removes it.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null)
                    listener.onProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_MILLIS);
            }
        }
    };

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the file; false when it can't be played.
     */
    public boolean prepare(String path) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(path);
            // This prepare is synchronous and blocks until the file is loaded, so onPrepared fires
            // right after it on the calling thread.
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        if (listener != null)
            listener.onPrepared();
        return true;
    }

    /**
     * Begins playing from where the player stands.
     */
    public boolean play() {
        if (mediaPlayer == null)
            return false;
        // The flag is set even when begin then fails, so a later start can still try again.
        playRequested = true;
        return begin();
    }

    /**
     * Resumes a requested play.
     */
    public boolean start() {
        // start only resumes after a play that stop or destroy has not cancelled. For example,
        // after play and pause, start resumes; after play and stop, start returns false.
        if (mediaPlayer == null || !playRequested)
            return false;
        return begin();
    }

    private boolean begin() {
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        // Removing the task first leaves only one progress task pending, even when begin runs
        // twice in a row.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, PROGRESS_MILLIS);
        if (listener != null)
            listener.onStarted();
        return true;
    }

    public boolean pause() {
        if (mediaPlayer == null)
            return false;
        // A player that is not playing is not paused again, but onPaused is still sent and true
        // returned.
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        handler.removeCallbacks(progressTask);
        if (listener != null)
            listener.onPaused();
        return true;
    }

    public void stop() {
        playRequested = false;
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            // The player stays allocated after stop; only destroy releases it and sets the field
            // to null.
            mediaPlayer.stop();
            if (listener != null)
                listener.onStopped();
        }
    }

    public void destroy() {
        playRequested = false;
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void seekTo(int millis) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(millis);
    }

    public int getDuration() {
        // Returns 0 when no player exists, that is, before prepare or after destroy.
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPlayRequested() {
        return playRequested;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        if (listener != null)
            listener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTask);
        if (listener != null)
            listener.onError();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }
}
