/*
 * Drives the recording screen as a three-state machine (IDLE, RECORDING, PAUSE) kept in state.
 * When idle, the record button runs prepareRecording to build a RecordingModel and an output path.
 * After a short delay it then pauses or starts, and startRecording creates the Recorder only when
 * none exists, so a resume reuses it. While recording, a one-second Timer advances the clock, the
 * free-space estimate and the flag button, and onChunkPulled grows the file size and feeds the
 * wave view's level meter. Stopping drops the recorder, cancels the timer and stores the recording
 * with its flags through RecordingRepository.
 */
package com.ixritix.voicerecorder.activity;

import audio.Recorder;
import audio.Transport;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixritix.voicerecorder.adapter.FlagListAdapter;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.ixritix.voicerecorder.model.AudioChannel;
import com.ixritix.voicerecorder.model.AudioSampleRate;
import com.ixritix.voicerecorder.model.AudioSource;
import com.ixritix.voicerecorder.model.AudioType;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.ixritix.voicerecorder.recorder.Mp3Recorder;
import com.ixritix.voicerecorder.recorder.RecorderFactory;
import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.util.StoragePreferences;
import com.ixritix.voicerecorder.util.VolumeLevelMapper;
import com.ixritix.voicerecorder.view.BadgeView;
import com.ixritix.voicerecorder.view.mainFlagDecoration;
import com.sheldon.base.voicerecorder.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements Transport.ChunkCallback {

    /**
     * Delay in milliseconds before a record or stop click takes effect; toggleRecording and
     * toggleSaveButton both run their work through AudioUtils.postDelayed with it.
     */
    private static final int CLICK_DELAY_MS = 100;

    private enum RecordState {IDLE, RECORDING, PAUSE}

    /**
     * Only startRecording sets RECORDING and only pauseRecording sets PAUSE; stopRecording or a
     * failed recorder creation put it back to IDLE.
     */
    private RecordState state = RecordState.IDLE;

    /**
     * Loaded by loadColors. mainBgColor paints the action bar, the wave view background and the
     * content layout, and contentBgColor is the single wave layer's color.
     */
    private int mainBgColor, contentBgColor;

    /**
     * Set by a successful creation in startRecording and cleared by stopRecording; a pause keeps
     * it, so a resume only calls resumeRecording on it.
     */
    private Recorder recorder;
    /**
     * Set by prepareRecording from the storage directory, the timestamp and the lower-cased type;
     * tickTimer reads its parent directory for free space.
     */
    private String filePath;
    /**
     * At 44100 Hz, bytesPerSecond is 44100 × 2 × 2 = 176400, so freeSpace / bytesPerSecond gives
     * the estimated seconds left.
     */
    private long freeSpace, bytesPerSecond;
    private AudioSource audioSource = AudioSource.MIC;
    private AudioChannel audioChannel = AudioChannel.STEREO;
    private AudioSampleRate sampleRate = AudioSampleRate.HZ_44100;
    private AudioType fileType = AudioType.MP3;
    private Timer timer;
    /**
     * Counted up by tickTimer only while RECORDING, kept across a pause, and zeroed by
     * stopRecording and restartRecording.
     */
    private int elapsedSeconds;
    /**
     * Second at which the last flag was placed; the flag button comes back only once
     * elapsedSeconds passes it, so at most one flag is placed per second.
     */
    private int lastFlagSecond;

    private RelativeLayout contentLayout;
    private com.cleveroad.audiovisualization.GLAudioVisualizationView waveView;
    private AppCompatTextView statusText, timerText;
    private RelativeLayout fileSizeLayout, estimateLayout;
    private AppCompatTextView sizeText, estimateText, fileTypeText;
    private RecyclerView flagList;
    private ImageButton recordButton, saveButton, flagButton;
    private BadgeView badge;
    private PowerManager powerManager;
    /**
     * Acquired in onResume and released in onPause, so the lock is held only while the screen is
     * in the foreground.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Read from the intent in onCreate; when true, onPostCreate starts a recording right away.
     */
    private boolean autoStart = false;
    private boolean recNone = false;
    private VolumeLevelMapper levelMeter;
    /**
     * Its flag list is handed to RecordingRepository on stop and is cleared when a new recording
     * starts, but not on a resume.
     */
    private FlagListAdapter flagAdapter;
    /**
     * Built by prepareRecording for each new recording; onChunkPulled adds to its size and
     * tickTimer writes its duration before stopRecording stores it.
     */
    private RecordingModel recording;
    private int badgeCount = 0;
    /**
     * The first finish() call sets this for two seconds, so a second call within that window
     * really finishes; toggleSaveButton sets it itself to leave at once.
     */
    private boolean exitPending = false;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A running or paused recording is stopped and stored here. When idle, this only resets the
     * wave display, the timer text and the counters.
     */
    @Override
    protected void onDestroy() {
        restartRecording(null);
        setResult(RESULT_CANCELED);
        try {
            waveView.release();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // The wave view's rendering is paused and resumed together with the activity, and any
            // exception it throws is swallowed.
            waveView.onPause();
        } catch (Exception e) {
        }
        // The field is cleared so the null check skips it until onResume acquires a new lock.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            waveView.onResume();
        } catch (Exception e) {
        }
        powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, and ON_AFTER_RELEASE keeps
        // the screen lit a little longer after release; a new lock is made on each resume.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, "Recorder");

        wakeLock.acquire();
        // Reloads the file type, so a change made in SettingsActivity shows on return.
        refreshFileType();
    }

    /**
     * The stored type is applied only while IDLE, so a settings change cannot switch fileType
     * during a recording or a pause; the label shows the type in upper case.
     */
    private void refreshFileType() {
        if (state == RecordState.IDLE) {
            fileType = AudioType.valueOf(StoragePreferences.getInstance()
                    .getFileType());
            fileTypeText.setText(fileType.toString().toUpperCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both extras come from RecordListActivity.openMainActivity; a missing extra reads as
        // false.
        autoStart = getIntent().getBooleanExtra(getString(
                R.string.intent_autostart), false);
        recNone = getIntent().getBooleanExtra(getString(
                R.string.intent_isrecnone), false);
        // Colors must load before setupToolbar and initViews, which both use mainBgColor.
        loadColors();
        setupToolbar();
        initViews();
        setupFlagList();
    }

    @Override
    public void finish(){
        // The first call only shows a toast and sets exitPending for 2000 ms. A second call within
        // that time finishes the activity, and once the time runs out the next call shows the
        // toast again.
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(this,R.string.homepage_exit_again,Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }else{
            super.finish();
        }
    }

    private void setupFlagList() {
        // The adapter starts with an empty list; toggleFlag still creates one if getFlags returns
        // null.
        List<FlagModel> flags = new LinkedList<FlagModel>();
        flagAdapter = new FlagListAdapter(this);
        flagAdapter.setFlags(flags);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        flagList.setLayoutManager(lm);
        flagList.setItemAnimator(new DefaultItemAnimator());
        flagList.setAdapter(flagAdapter);
        flagList.addItemDecoration(new mainFlagDecoration(this));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, once the views exist, so an auto-start from the intent goes through
        // the normal record click path with a null view.
        if (autoStart && state == RecordState.IDLE) {
            toggleRecording(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Applies only to menus whose class is exactly MenuBuilder. Reflection turns on setOptionalIconsVisible
     * so item icons are shown. Any failure is ignored and the menu shows unchanged.
     */
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            if (menu.getClass() == MenuBuilder.class) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here, and every item still goes on to the superclass.
        switch(item.getItemId()){
            case R.id.setting_menu:
                Intent intent=new Intent(MainActivity.this,SettingsActivity.class);
                startActivity(intent);
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(mainBgColor));
            // Title display stays on but its text is emptied, leaving a bare colored bar.
            getSupportActionBar().setTitle("");
        }
    }

    private void loadColors() {
        mainBgColor = android.support.v4.content.ContextCompat.getColor(this, R.color.main_bg);
        contentBgColor = android.support.v4.content.ContextCompat.getColor(this, R.color.content_bg);
    }

    private void initViews() {
        // One layer with six waves and 20 bubbles per layer, colored with the two loaded colors;
        // startRecording later links it to a VolumeLevelMapper.
        waveView = new com.cleveroad.audiovisualization.GLAudioVisualizationView.Builder(this)
                .setLayersCount(1)
                .setWavesCount(6)
                .setWavesHeight(R.dimen.aar_wave_height)
                .setWavesFooterHeight(R.dimen.aar_footer_height)
                .setBubblesPerLayer(20)
                .setBubblesSize(R.dimen.aar_bubble_size)
                .setBubblesRandomizeSize(true)
                .setBackgroundColor(mainBgColor)
                .setLayerColors(new int[]{contentBgColor})
                .build();
        contentLayout = findViewById(R.id.content);
        statusText = findViewById(R.id.status);
        timerText = findViewById(R.id.timer);
        flagButton = findViewById(R.id.flag);
        // Flags can only be placed while recording; startRecording makes the button clickable.
        flagButton.setClickable(false);
        recordButton = findViewById(R.id.record);
        saveButton = findViewById(R.id.save);
        fileSizeLayout = findViewById(R.id.file_size);
        estimateLayout = findViewById(R.id.estimate);
        sizeText = findViewById(R.id.size_value);
        estimateText = findViewById(R.id.estimate_value);
        flagList = findViewById(R.id.flag_list);
        fileTypeText = findViewById(R.id.file_type);
        // Must follow the lookup of fileTypeText, which refreshFileType writes to.
        refreshFileType();

        contentLayout.setBackgroundColor(mainBgColor);
        // Index 0 puts the wave view first in drawing order, behind the buttons and texts from the
        // layout.
        contentLayout.addView(waveView, 0);

        // badge on the save button counting recordings saved since the list was last opened
        badge = new BadgeView(this, saveButton);
        badge.hide();
    }

    /**
     * Record button handler, also called with null from onPostCreate. A new file and model are
     * prepared only from IDLE. After CLICK_DELAY_MS the state decides: RECORDING pauses, and PAUSE
     * resumes without the microphone check. IDLE starts only when AudioUtils.checkRecordState
     * reports success, and otherwise a dialog is shown.
     */
    public void toggleRecording(View v) {
        if (state == RecordState.IDLE)
            prepareRecording();
        AudioUtils.postDelayed(CLICK_DELAY_MS, new Runnable() {
            @Override
            public void run() {
                if (state == RecordState.RECORDING) {
                    pauseRecording();
                } else if (state == RecordState.PAUSE
                        || AudioUtils.checkRecordState() ==
                        AudioUtils.RecordState.STATE_SUCCESS) {
                    startRecording();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder.setTitle("Sound recorder error");
                    alertDialogBuilder.setMessage("Check if another app is currently using the recording feature.");
                    alertDialogBuilder.setPositiveButton("OK", null);
                    alertDialogBuilder.show();
                }
            }
        });
    }

    /**
     * Serves as the stop button and the list button. While recording or paused, it pauses first if
     * needed, then stops and stores the recording. While idle, it opens RecordListActivity and
     * closes this screen.
     */
    public void toggleSaveButton(View v) {
        if (state != RecordState.IDLE) {
            AudioUtils.postDelayed(CLICK_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    if (state == RecordState.RECORDING)
                        pauseRecording();
                    stopRecording();
                }
            });
        } else {
            badgeCount = 0;
            Intent intent = new Intent(MainActivity.this, RecordListActivity.class);
            // This extra makes RecordListActivity skip its count check, which would otherwise send
            // it straight back to this screen.
            intent.putExtra(getString(R.string.intent_notturnback), true);
            startActivity(intent);
            // Setting exitPending first makes finish() close at once instead of asking for a
            // second press.
            exitPending = true;
            finish();
        }
    }

    public void toggleFlag(View v) {
        // Clicks while paused or idle do nothing.
        if (state == RecordState.RECORDING) {
            List<FlagModel> flags = flagAdapter.getFlags();
            if (flags == null) {
                flags = new LinkedList<FlagModel>();
                flagAdapter.setFlags(flags);
            }

            // insert flag
            FlagModel flag = new FlagModel();
            // Stored in milliseconds: at 75 seconds elapsed the timestamp is 75000 and the name is
            // formatDuration(75).
            flag.setnFlagTimeStamp(elapsedSeconds * 1000);
            flag.setStrFlagName(AudioUtils.formatDuration(elapsedSeconds));
            // Recording the second and disabling the button means tickTimer re-enables it only
            // once the next second is counted.
            lastFlagSecond = elapsedSeconds;

            flagButton.setClickable(false);
            flagButton.setImageResource(R.drawable.ic_mark_disable_48dp);
            flags.add(flag);
            flagAdapter.notifyDataSetChanged();
            // Scrolls to the newly appended last row.
            flagList.smoothScrollToPosition(flagAdapter.getItemCount()-1);
        }
    }

    /**
     * Resets the timer text and counters. A running or paused recording is stopped and stored
     * first.
     */
    public void restartRecording(View v) {
        if (state != RecordState.IDLE)
            stopRecording();
        else {
            levelMeter = new VolumeLevelMapper();
            waveView.linkTo(levelMeter);
            waveView.release();
            if (levelMeter != null)
                levelMeter.resetLevel();
        }
        recordButton.setImageResource(R.drawable.ic_record_48dp);
        timerText.setText("00:00:00");
        // Both counters are zeroed together, so the next flag's one-per-second check starts fresh.
        elapsedSeconds = 0;
        lastFlagSecond = elapsedSeconds;
    }

    /**
     * State goes to IDLE first, so later tickTimer runs return early and onChunkPulled stops
     * adding bytes. The UI then returns to standby, the recorder is stopped and dropped, and the
     * timer is cancelled. Last, the recording is inserted with the adapter's flags.
     */
    private void stopRecording() {
        state = RecordState.IDLE;
        saveButton.setImageResource(R.drawable.ic_menu_48dp);
        saveButton.setBackgroundResource(R.drawable.ic_menu_48dp);
        flagButton.setImageResource(R.drawable.ic_mark_disable_48dp);
        flagButton.setBackgroundResource(R.drawable.ic_mark_disable_48dp);
        flagButton.setClickable(false);
        // The flag list stays read-only until the next startRecording turns this off.
        flagAdapter.setReadOnly(true);
        flagAdapter.notifyDataSetChanged();

        statusText.setText(R.string.state_standby);

        // Each stop raises the count shown on the save button's badge.
        badgeCount++;
        if (badgeCount > 0) {
            badge.setText(Integer.toString(badgeCount));
            badge.show();
        }
        waveView.release();
        if (levelMeter != null)
            levelMeter.resetLevel();
        elapsedSeconds = 0;
        lastFlagSecond = elapsedSeconds;

        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
        stopTimer();

        // The model's size and duration were filled in along the way by onChunkPulled and
        // tickTimer.
        List<FlagModel> flags = flagAdapter.getFlags();
        RecordingRepository repo = new RecordingRepository();
        repo.insertRecording(recording, flags);
    }

    private void startRecording() {
        // Handles both a fresh start from IDLE and a resume from PAUSE; lastState keeps which one,
        // since state is overwritten on the next line.
        RecordState lastState = state;
        state = RecordState.RECORDING;

        statusText.setText(R.string.state_recording);
        recordButton.setImageResource(R.drawable.ic_pause_green_48dp);
        recordButton.setBackgroundResource(R.drawable.ic_pause_green_48dp);
        saveButton.setImageResource(R.drawable.ic_stop_48dp);
        saveButton.setBackgroundResource(R.drawable.ic_stop_48dp);
        flagButton.setImageResource(R.drawable.ic_mark_48dp);
        flagButton.setBackgroundResource(R.drawable.ic_mark_48dp);
        refreshFileType();
        flagButton.setClickable(true);
        badge.hide();
        // Only a fresh start clears the flags, so a resume keeps the flags placed before the
        // pause.
        if (lastState != RecordState.PAUSE) {
            List<FlagModel> flags = flagAdapter.getFlags();
            flags.clear();
        }
        flagAdapter.setReadOnly(false);
        flagAdapter.notifyDataSetChanged();

        // Each start or resume links a fresh meter to the wave view, which pauseRecording and
        // stopRecording release.
        levelMeter = new VolumeLevelMapper();
        waveView.linkTo(levelMeter);
        refreshFileType();
        // Only a fresh start creates the recorder; a resume skips this block, so the timer text,
        // bytesPerSecond and the output file stay as they were.
        if (recorder == null) {
            timerText.setText("00:00:00");
            try {
                // MP3 uses its own factory call. Every other type is wrapped in Transport.Default first. An
                // exception during creation puts the screen back to standby and says so.
                switch (fileType) {
                    case MP3:
                        recorder = RecorderFactory.createRecorder(
                                AudioUtils.createAudioConfig(audioSource, audioChannel,
                                        sampleRate), this, new File(filePath));
                        break;
                    default:
                        recorder = RecorderFactory.createRecorder(new Transport.Default(
                                AudioUtils.createAudioConfig(audioSource, audioChannel,
                                        sampleRate), this), new File(filePath));
                        break;
                }
            } catch (Exception e) {
                // On failure every button goes back to its standby look, and the method returns
                // before the recorder or the timer starts.
                e.printStackTrace();
                state = RecordState.IDLE;
                statusText.setText(R.string.state_standby);
                recordButton.setImageResource(R.drawable.ic_record_48dp);
                recordButton.setBackgroundResource(R.drawable.ic_record_48dp);
                saveButton.setImageResource(R.drawable.ic_menu_48dp);
                saveButton.setBackgroundResource(R.drawable.ic_menu_48dp);
                flagButton.setImageResource(R.drawable.ic_mark_disable_48dp);
                flagButton.setBackgroundResource(R.drawable.ic_mark_disable_48dp);
                flagButton.setClickable(false);
                Toast.makeText(this, "Recorder init failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            bytesPerSecond = sampleRate.getSampleRate() * 2 * 2;
        }

        fileSizeLayout.setVisibility(View.VISIBLE);
        estimateLayout.setVisibility(View.VISIBLE);
        // On a resume this shows the size gathered so far; on a fresh start it is the 0 set by
        // prepareRecording.
        sizeText.setText(AudioUtils.formatFileSize(recording.getnFileSize()));
        // Example: 1,764,000,000 free bytes divided by 176400 bytes per second gives 10000
        // seconds, about 2 h 46 min.
        long estimatedRecordSeconds = freeSpace / bytesPerSecond;
        estimateText.setText(AudioUtils.formatDuration((int) estimatedRecordSeconds));

        // The recorder resumes only after levelMeter is linked, because onChunkPulled passes every
        // chunk's level to it.
        recorder.resumeRecording();
        startTimer();
    }

    private void pauseRecording() {
        // Keeps the recorder, counters, flags and model so that startRecording can continue; only
        // the wave display, the capture and the timer stop.
        state = RecordState.PAUSE;

        statusText.setText(R.string.state_pause);
        statusText.setVisibility(View.VISIBLE);

        recordButton.setImageResource(R.drawable.ic_record_48dp);
        recordButton.setBackgroundResource(R.drawable.ic_record_48dp);
        saveButton.setImageResource(R.drawable.ic_stop_48dp);
        saveButton.setBackgroundResource(R.drawable.ic_stop_48dp);
        // wave UI
        waveView.release();
        if (levelMeter != null)
            levelMeter.resetLevel();


        if (recorder != null)
            recorder.pauseRecording();
        stopTimer();
    }

    private void startTimer() {
        // Cancelling any earlier timer first keeps only one running. With a delay of 0 the first
        // tick runs at once, so the clock shows one second right after a start or resume, then
        // advances every 1000 ms.
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickTimer();
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        // cancel stops future ticks and purge removes the cancelled task; nulling the field lets
        // the next call skip it.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Called per audio chunk. The level meter gets the chunk level only while recording, otherwise
     * 0, so the wave flattens. For MP3, the byte count added to the file size comes from the
     * chunk's getEncodedBytes() instead of the raw data length.
     */
    @Override
    public void onChunkPulled(audio.Chunk recordData) {
        float level = (state == RecordState.RECORDING) ? (float) recordData.getDecibel() : 0f;
        levelMeter.onDataReceived(level);
        if (state == RecordState.RECORDING) {
            // Example: for a non-MP3 type, a 4096-byte chunk raises a size of 10000 to 14096.
            int fileBytes = recordData.toBytes().length;
            if (fileType == AudioType.MP3)
                fileBytes = ((Mp3Recorder.AudioChunk) recordData).getEncodedBytes();
            recording.setnFileSize(fileBytes + recording.getnFileSize());
            sizeText.setText(AudioUtils.formatFileSize(recording.getnFileSize()));
        }
    }

    private void tickTimer() {
        // Views may only be changed on the UI thread, so the tick is posted there. It does nothing
        // unless RECORDING, so ticks that land after a pause or a stop change nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state != RecordState.RECORDING)
                    return;
                elapsedSeconds++;
                timerText.setText(AudioUtils.formatDuration(elapsedSeconds));
                recording.setnTime(elapsedSeconds);
                // Free space is read again from the output directory each second, so the estimate
                // follows the space the growing file and other writes use up.
                freeSpace = new File(filePath).getParentFile().getFreeSpace();
                estimateText
                        .setText(AudioUtils
                                .formatDuration((int) (freeSpace / bytesPerSecond)));
                // A flag placed at 12 s allows the next one once the count reaches 13 s.
                if (elapsedSeconds > lastFlagSecond) {
                    flagButton.setClickable(true);
                    flagButton.setImageResource(R.drawable.ic_mark_48dp);
                }
            }
        });
    }

    /**
     * Called only from toggleRecording while IDLE. The directory is created when missing, and its
     * free space seeds the first estimate.
     */
    private void prepareRecording() {
        String path = StoragePreferences.getInstance().getStoragePath();
        String timestamp = AudioUtils.getCurrentTimestamp();
        String extension = fileType.toString().toLowerCase();

        File file = new File(path);
        if (!file.exists())
            file.mkdirs();

        recording = new RecordingModel();
        recording.setStrFileName(timestamp);
        recording.setStrFilePath(path);
        // Ordinals are stored, not the rate or the type name, and the rate stored here is
        // HZ_44100.
        recording.setnSampleRate(AudioSampleRate.HZ_44100.ordinal());
        recording.setnFileType(fileType.ordinal());
        recording.setnFileSize(0);
        recording.setnFlagCount(0);
        recording.setStrDate(new Date(System.currentTimeMillis()));
        recording.setnTime(0);
        recording.setStrContent("");


        // The extension is fileType's string in lower case, and the same path is handed to the
        // recorder when startRecording creates it.
        filePath = path + File.separator + timestamp + "." + extension;
        freeSpace = file.getFreeSpace();
    }
}
