/*
 * Shows one stored recording and its time flags. It loads the recording and its flags from the
 * repository, puts a made-up entry at index 0 that stands for the recording itself (timestamp 0,
 * the recording's name and content), and keeps the list sorted by time. The same list feeds the
 * flag adapter and the waveform view. The player's progress callbacks update currentTime under
 * timeLock, move the selection to a flag playback just passed and drive segment replay. Editing
 * entry 0 renames the audio file and updates the recording row, while other entries map to flag
 * rows. Back or Up saves pending edits, reports RESULT_CHANGED with the recording id when anything
 * changed, and finishes.
 */
package com.ixritix.voicerecorder.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritix.voicerecorder.mainApplication;
import com.ixritix.voicerecorder.adapter.DetailFlagAdapter;
import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.util.ShareHelper;
import com.ixritix.voicerecorder.model.AudioType;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.ixritix.voicerecorder.playback.AudioPlayer;
import com.ixritix.voicerecorder.playback.WaveformLoader;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.ixritix.voicerecorder.view.DetailFlagView;
import com.ixritix.voicerecorder.view.WaveformView;
import com.ixritix.voicerecorder.voiceUtils.AudioWAVFileSplitter;
import com.sheldon.base.voicerecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecodingDetailActivity extends AppCompatActivity {

    private static final String logTag = RecodingDetailActivity.class.getSimpleName();

    /**
     * Intent extra key used both to receive the recording id and to return it in the result
     * intent.
     */
    public static String EXTRA_DETAIL_ID = "recode_detail_id";
    /**
     * Set as the result code in saveAndFinish only when changed is true; otherwise this screen
     * sets no result.
     */
    public static int RESULT_CHANGED = 2;

    private RecordingModel recording;
    /**
     * Kept sorted by timestamp. Index 0 is the recording entry added in loadRecording and never a
     * stored flag, so code that touches flag rows starts at 1 or checks for an index above 0.
     */
    private List<FlagModel> flags;

    private RecordingRepository database = null;

    /**
     * Stays 0 when the intent carries no id extra.
     */
    private int recordingId = 0;

    /**
     * Set by a rename, a content update, an added flag or a deleted flag; read only in
     * saveAndFinish.
     */
    private boolean changed = false;
    /**
     * True while the selected entry's segment is looping. While it is set, flags cannot be added
     * and playback does not move the selection to nearby flags.
     */
    private boolean replaying = false;
    /**
     * Playback position in milliseconds. Player progress, waveform touches and replay seeks write
     * it under timeLock.
     */
    private int currentTime = 0;
    private int currentFlagIndex = 0;
    /**
     * Remembers whether playback was running when the title box gained focus, so losing focus
     * resumes only in that case.
     */
    private boolean wasPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: loadRecording must run first because the action bar reads the recording
        // name and setupViews reads flags.get(0). The player comes last because its listener
        // touches waveView and the buttons, which setupViews assigns.
        super.onCreate(savedInstanceState);

        /* Set content view. */
        setContentView(R.layout.activity_detail);

        /* Initialize recording id. */
        recordingId = getIntent().getIntExtra(EXTRA_DETAIL_ID, 0);

        /* Load recording and flags from the repository. */
        loadRecording();

        /* Setup action bar. */
        setupActionBar();

        /* Setup controls in view. */
        setupViews();

        /* Create audio player and bind with recording path. */
        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // audioEditor was created in loadRecording, so the waveform loader is told to stop before
        // the player is released.
        audioEditor.stopLoading();

        /* Destroy audio player. */
        if (player != null) {
            // player is null when prepare failed in initPlayer and no later play click succeeded.
            player.destroy();
        }
    }

    /**
     * Runs saveFlagChanges first so that a pending rename or content edit of entry 0 sets changed
     * before it is read. It then writes the stored flags back and closes, using the transition
     * exit on Lollipop and later.
     */
    private void saveAndFinish() {

        /* Save Flag Changes. */
        saveFlagChanges();

        /* Report changes to the caller. */
        if (changed) {
            // Built only when changed is true, so a visit with no edits leaves the default result.
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DETAIL_ID, recording.getnId());
            setResult(RESULT_CHANGED, intent);
        }

        /* Update flags in the database. */
        try {
            // Starts at 1 because entry 0 is the in-memory recording entry with no flag row. Names
            // typed into the title box for flags reach the database only here.
            for (int i = 1; i < flags.size(); i++) {
                if (database != null)
                    database.updateFlag(flags.get(i).getnId(), flags.get(i));
            }
        } catch (SQLiteException e) {
            // A failing update is printed, and the screen still closes.
            e.printStackTrace();
        }

        /* Exit detail activity. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAfterTransition();
        } else {
            super.finish();
        }
    }

    /**
     * On a press outside the focused EditText, focus moves to the root layout and the keyboard
     * hides. The press is then consumed without reaching any view, as long as the input manager is
     * available. Other presses, and every non-down event, are dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, event)){
                RelativeLayout view = findViewById(R.id.activity_detail);
                // The root layout must be focusable to take focus from the EditText. Losing focus
                // fires the title box's focus listener, which resumes playback and saves the
                // edits.
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMgr != null) {
                    inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Returning without the super call means no view receives this press, so the
                    // same tap does not also trigger the control beneath it.
                    return false;
                }
            }
            result = super.dispatchTouchEvent(event);
        }else{
            // Non-down events go to the window first and fall back to onTouchEvent, the same order
            // the base dispatch uses.
            if (getWindow().superDispatchTouchEvent(event)) {
                result = true;
            } else {
                result = onTouchEvent(event);
            }
        }
        return result;
    }

    /**
     * Returns true only when v is an EditText and the raw event point lies outside its box. A null
     * or non-EditText view gives false. The box comes from getLocationInWindow and is compared
     * with getRawX/getRawY, and its edges count as outside: a box with left 100 and width 200
     * treats rawX 100 and rawX 300 as outside.
     */
    public boolean isOutsideEditText(View v, MotionEvent event){
        boolean isOutside = false;
        if(v!=null && v instanceof EditText){
            int[] loc = {0,0};
            v.getLocationInWindow(loc);
            int left = loc[0];
            int top = loc[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if(event.getRawX()> left && event.getRawX()< right &&
                    event.getRawY()> top && event.getRawY()< bottom){
                isOutside = false;
            }else{
                isOutside = true;
            }
        }
        return isOutside;
    }

    /**
     * Setup header.
     */
    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is the recording's file name with leading spaces. After a rename,
            // saveFlagChanges sets the new name without them.
            getSupportActionBar().setTitle("    " + recording.getStrFileName());
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.support.v4.content.ContextCompat.getColor(this, R.color.main_bg)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only Up, saves and finishes.
        saveAndFinish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back saves and leaves the screen as Up does.
        saveAndFinish();
    }

    /* Recycler view with detailed flags. */
    private DetailFlagAdapter flagAdapter;
    private RecyclerView flagRecycler;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * null when prepare failed; OnPlayBtnClick tries initPlayer again.
     */
    private AudioPlayer player;

    /**
     * Set up views and controls.
     */
    private void setupViews() {

        /* Setup flag list of recording. */
        flagAdapter = new DetailFlagAdapter(this, flags);
        // The listener handles a row's delete and click actions and tells the adapter which row is
        // selected.
        flagAdapter.setListener(markActionListener);

        /* Setup flag recycler. */
        flagRecycler = findViewById(R.id.simple_flag_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        flagRecycler.setLayoutManager(llm);
        flagRecycler.setAdapter(flagAdapter);

        flagAdapter.notifyDataSetChanged();

        // Collections.sort is stable, so the recording entry stays ahead of any stored flag that
        // is also at 0 ms. The selectFlag call after it runs before the text watcher is attached,
        // so filling the title box does not write back into the entry. It also runs before
        // waveView is assigned, so no waveform redraw happens yet.
        sortFlags();

        /* Select first flag. */
        selectFlag(0, flags.get(0));

        /* Setup media play/pause buttons. */
        pauseButton = findViewById(R.id.btn_detail_pause);
        playButton = findViewById(R.id.btn_detail_play);

        /* Setup waveform view. */
        waveView = findViewById(R.id.waveView);
        waveView.setActionListener(waveMoveListener);
        // The waveform draws its marks from this same list object, so later adds and removes show
        // up once it is invalidated.
        waveView.setListMarkPoint(flags);

        final EditText titleEdit = findViewById(R.id.edit_mark_title);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Every keystroke writes the text into the selected entry. The setText in
                // selectFlag also lands here and writes the same name back. For entry 0 only the
                // in-memory name changes, and the file is renamed later in saveFlagChanges.
                if (currentFlagIndex < flags.size()) {
                    flags.get(currentFlagIndex).setStrFlagName(titleEdit.getText().toString());
                    flagAdapter.notifyDataSetChanged();
                } else {
                    // An index past the end of the list resets the selection to the recording
                    // entry.
                    selectFlag(0, flags.get(0));
                }

                // Once the user types, select-all is turned off, so focusing the box again does
                // not select the new text.
                titleEdit.setSelectAllOnFocus(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus pauses playback for editing. Losing it resumes playback if it was
                // running and saves entry 0's edits.
                if (hasFocus) {
                    pausePlaybackForEdit();
                } else {
                    resumePlaybackAfterEdit();
                }
            }
        });
    }

    /**
     * Replaced in loadRecording with directory, separator, file name, a dot and the lower-cased
     * AudioType name. A successful rename replaces it again.
     */
    String filePath = "/sdcard/new.wav";
    /**
     * Loads waveform data for waveView and also cuts the clips used when sharing a flag's piece.
     */
    WaveformLoader audioEditor;
    private void loadRecording() {

        database = new RecordingRepository();

        recording = database.findRecording(recordingId);
        flags = database.getFlags(recordingId);

        /* Get file path of recording file*/
        filePath = recording.getStrFilePath();
        filePath += File.separator + recording.getStrFileName();
        filePath += "." + AudioType.valueOf(recording.getnFileType()).toString().toLowerCase();

        audioEditor = new WaveformLoader();
        // Starts loading the waveform for the full file path. The listener posts results to the UI
        // thread.
        audioEditor.loadFile(filePath, 0, audioEditorListener);

        currentFlagIndex = 0;
        currentTime = 0;

        // A null result from the repository becomes an empty list, so the recording entry can
        // always be inserted.
        if (flags == null)
            flags = new ArrayList<>();

        // A made-up entry that is never inserted into the database. It shows the recording's name
        // and content through the same views as a flag, which is why index 0 is special
        // throughout.
        FlagModel recordingFlag = new FlagModel();
        recordingFlag.setnFlagTimeStamp(0);
        recordingFlag.setStrFlagName(recording.getStrFileName());
        recordingFlag.setStrFlagContent(recording.getStrContent());
        flags.add(0, recordingFlag);
    }

    private void initPlayer() {
        player = new AudioPlayer(this);
        player.setListener(playerListener);

        // A failed prepare releases the player and leaves it null. Every caller checks for null,
        // and the play button retries.
        if (false == player.prepare(filePath)) {
            player.destroy();
            player = null;
        }
    }

    private void pausePlaybackForEdit() {
        if (player != null) {
            // Records the state before pausing, so resumePlaybackAfterEdit restarts only what it
            // stopped.
            wasPlaying = player.isPlaying();
            if (wasPlaying)
                player.pause();
        }
    }

    private void resumePlaybackAfterEdit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the decor view's token, since the focused view may already have
        // changed.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (wasPlaying) {
            // wasPlaying can only be true if a player existed when focus arrived, which is why
            // start is called without a null check.
            player.start();
            wasPlaying = false;
        }

        // Saving on focus loss is what applies a rename or content edit of the recording entry.
        saveFlagChanges();
    }

    private void selectFlag(int index, FlagModel flag) {
        selectFlag(index, flag, true);
    }

    /**
     * refreshTimeline only controls whether the waveform redraws.
     */
    private void selectFlag(int index, FlagModel flag, boolean refreshTimeline) {
        // A null flag leaves the selection and the views unchanged.
        if (flag == null) {
            return;
        }

        ImageButton deleteBtn = findViewById(R.id.btn_flag_delete);
        ImageButton shareLabel = findViewById(R.id.btn_flag_share_mark);
        ImageView yellowMark = findViewById(R.id.image_mark_yellow);
        TextView timeView = findViewById(R.id.text_mark_time);
        EditText titleEdit = findViewById(R.id.edit_mark_title);
        RelativeLayout headerView = findViewById(R.id.layout_head_bg);

        currentFlagIndex = index;
        currentTime = flag.getnFlagTimeStamp();

        // Entry 0 is the recording itself: it has no delete, piece-share or mark icon, and it uses
        // its own hint and header colour.
        if (index == 0) {
            deleteBtn.setVisibility(View.INVISIBLE);
            shareLabel.setVisibility(View.INVISIBLE);
            yellowMark.setVisibility(View.INVISIBLE);
            titleEdit.setHint(R.string.hint_title);
            headerView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.detail_flag_title_bg));
        } else {
            yellowMark.setVisibility(View.VISIBLE);
            titleEdit.setHint(R.string.hint_des);
            shareLabel.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);
            headerView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.flag_action_bg));
        }

        final int flagTime = AudioUtils.millisToSeconds(flag.getnFlagTimeStamp());
        if (index != 0) {
            // The fade-in started right after the fade-out replaces it on the same views, so flags
            // fade in over 500 ms. Entry 0 appears without animation.
            prepareFadeOut(500);
            timeView.startAnimation(fadeOutAnimation);
            titleEdit.startAnimation(fadeOutAnimation);
        }

        timeView.setText(AudioUtils.formatDuration(flagTime));
        // currentFlagIndex is already updated, so the text watcher writes this name back into the
        // newly selected entry rather than the previous one.
        titleEdit.setText(flag.getStrFlagName());

        if (index != 0) {
            prepareFadeIn(500);
            timeView.startAnimation(fadeInAnimation);
            titleEdit.startAnimation(fadeInAnimation);
        }

        titleEdit.setSelectAllOnFocus(false);

        // Rounds to the nearest second: 61500 ms gives 61.5 and then 62. If the name still equals
        // that default time label, as OnAddFlagBtnClick names new flags, tapping the box selects
        // all of it so typing replaces it.
        double curSec = (double) flag.getnFlagTimeStamp() / 1000.0;
        String timeStr = AudioUtils.formatDuration((int)(curSec + 0.5));
        if (flag.getStrFlagName() != null && (0 == timeStr.compareTo(flag.getStrFlagName())))
            titleEdit.setSelectAllOnFocus(true);

        // With false the waveform keeps its drawn position, although currentTime has already moved
        // to the flag's time.
        if (refreshTimeline) {
            refreshWaveform();
        }

        if (flagRecycler != null) {
            flagRecycler.smoothScrollToPosition(index);
        }
    }

    /**
     * Acts only when entry 0 is selected. If its name differs from the recording's, the file is
     * renamed; if the rename fails or is refused, the old name is restored in the model and the
     * box. Changed content is copied into the recording, and the recording row is updated when
     * either name or content differed.
     */
    private void saveFlagChanges() {
        boolean unchanged = true;
        if (flags == null || (flags != null && flags.size() == 0))
            return ;

        if (currentFlagIndex == 0) {
            FlagModel firstFlag = flags.get(0);

            /* Update file name*/
            String oldFilePath = filePath;
            // Compares the entry's edited name with the current file name; a different name starts
            // a rename attempt.
            if (0 != firstFlag.getStrFlagName().compareTo(recording.getStrFileName())) {
                String recordFile = recording.getStrFilePath()
                        + File.separator
                        + firstFlag.getStrFlagName() ;
                String newFilePath = recordFile +
                        "." + AudioType.valueOf(recording.getnFileType()).toString().toLowerCase();

                File oldFile = new File(oldFilePath);

                File newFile = new File(newFilePath);
                // The rename is refused when the target file exists or the name contains illegal
                // characters. Setting newFile to null leaves ret false, which takes the restore
                // branch.
                if (newFile.exists() || AudioUtils.containsIllegalChars(firstFlag.getStrFlagName())) {
                    newFile = null;
                }

                boolean ret = false;
                if (newFile != null) {
                    ret = oldFile.renameTo(newFile);
                }

                if (ret) {
                    recording.setStrFileName(firstFlag.getStrFlagName());
                    // filePath now points at the renamed file, so later sharing and clip cutting
                    // use the new name.
                    filePath = newFilePath;
                    changed = true;

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(firstFlag.getStrFlagName());
                } else {
                    // Setting the text fires the watcher, which writes the old name back into
                    // entry 0, since it is still selected.
                    firstFlag.setStrFlagName(recording.getStrFileName());
                    EditText titleEdit = findViewById(R.id.edit_mark_title);
                    titleEdit.setText(recording.getStrFileName());
                    Toast.makeText(this, "Rename failed.", Toast.LENGTH_SHORT).show();
                }

                // Set after both success and failure, so the recording row is written in either
                // case.
                unchanged = false;
            }

            /* Update content of recording*/
            String newContent = firstFlag.getStrFlagContent();
            String oldContent = recording.getStrContent();
            // Different non-null content is copied into the recording. If the new content is null,
            // a non-empty old content is cleared to an empty string.
            if (newContent != null && oldContent != null && (0 != newContent.compareTo(oldContent))) {
                recording.setStrContent(firstFlag.getStrFlagContent());
                unchanged = false;
            } else if (newContent == null && oldContent != null && oldContent.length() > 0) {
                recording.setStrContent("");
                unchanged = false;
            }

            if (unchanged == false) {
                database.updateRecording(recording);
                changed = true;
            }

        }
    }

    /**
     * Add flag button is clicked.
     */
    public void OnAddFlagBtnClick(View view) {

        // No flag is added while a segment is replaying, without a player, or within the last
        // 1000 ms of the recording.
        if (replaying || player == null || (player.getDuration() - currentTime) < 1000)
            return;

        int currentSec = 0;

        // Read and rounded under timeLock because progress callbacks write currentTime: 12499 ms
        // gives 12 s and 12500 ms gives 13 s.
        synchronized (timeLock) {
            double tmpSec = (double) currentTime / 1000.0;
            currentSec = (int) (tmpSec + 0.5);
        }

        boolean bExist = false;
        // The flag is refused when any entry rounds to the same second. That includes the
        // recording entry at 0 ms, so no flag can be placed in the first half second.
        for (int i = 0; i < flags.size(); i++) {
            double flagSec = (double) flags.get(i).getnFlagTimeStamp() / 1000.0;
            int iFlagTimeSec = (int) (flagSec + 0.5);
            if (currentSec == iFlagTimeSec) {
                bExist = true;
                break;
            }
        }

        if (bExist == false) {
            FlagModel flag = new FlagModel();
            flag.setnFlagTimeStamp(currentTime);
            if (flags.size() == 0)
                flag.setStrFlagName(recording.getStrFileName());
            else
                flag.setStrFlagName(AudioUtils.formatDuration(currentSec));

            flag.setStrFlagContent("");

            long newFlagId = -1;
            // An id of -1 counts as failure, and the flag is then neither added to the list nor
            // selected.
            if (database != null)
                newFlagId = database.insertFlag(recordingId, flag);

            if (newFlagId != -1) {
                flag.setnId((int)newFlagId);
                flags.add(flag);

                /* Sort flags. */
                sortFlags();

                if (flagAdapter != null)
                    flagAdapter.notifyDataSetChanged();

                if (waveView != null) {
                    waveView.postInvalidate();
                }

                changed = true;
                // The new flag was appended and then sorted, so its position is found by its id.
                // It is selected without moving the waveform, because postInvalidate above already
                // redraws the new mark.
                for (int i = 0; i < flags.size(); i++) {
                    if (newFlagId == flags.get(i).getnId()) {
                        selectFlag(i, flag, false);
                        break;
                    }
                }
            } else {
                // Shown when the repository returned no id for the new flag.
                Toast.makeText(this, "Flag is already exist.", Toast.LENGTH_SHORT).show();
            }

            ((mainApplication)getApplication()).sendEvent("DetailAction", "add_flag");
        }
    }

    /**
     * Play button is clicked.
     */
    public void OnPlayBtnClick(View view) {

        // A player that failed earlier gets one more prepare attempt on each press.
        if (player == null) {
            initPlayer();
        }

        boolean result = false;
        if (player != null) {
            // Uses start when the player reports a play request already made, and play otherwise.
            if (player.isPlayRequested()) {
                result = player.start();
            } else {
                result = player.play();
            }
        } else {
            result = false;
            Toast.makeText(this, "Media init failed.", Toast.LENGTH_SHORT).show();
        }

        // The buttons switch only when the player accepted the call.
        if (result) {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        }

        ((mainApplication) getApplication()).sendEvent("DetailAction", "play");
    }

    /**
     * Pause button is clicked.
     */
    public void OnPauseBtnClick(View view) {

        // Also ends segment replay: it clears replaying, re-enables the flag button and resets the
        // replay icon, which is how the replay button turns replay off.
        replaying = false;

        // Without a player ret stays true, so the buttons still switch to the paused state.
        boolean ret = true;
        if (player != null)
            ret = player.pause();

        if (ret) {
            pauseButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }

        ImageButton flagButton = findViewById(R.id.btn_detail_flag);
        flagButton.setEnabled(true);
        flagButton.setImageResource(R.drawable.ic_mark_48dp);

        final ImageButton replayButton = findViewById(R.id.btn_flag_replay_mark);
        replayButton.setImageResource(R.drawable.ic_repeat_36dp);

        ((mainApplication)getApplication()).sendEvent("DetailAction", "pause");
    }

    /**
     * Share button is clicked.
     */
    public void OnShareClick(View view) {
        ShareHelper shareHelper = new ShareHelper(this);
        // Shares the whole file at the current filePath, which follows any successful rename.
        shareHelper.shareFile(filePath, 0);

        ((mainApplication)getApplication()).sendEvent("DetailAction", "share_all");
    }

    /* Time lock for player updating. */
    private final Object timeLock = new Object();

    /**
     * Selects the first other entry that playback has passed by less than 300 ms. A flag at 5000
     * ms is picked while currentTime is between 5000 and 5299. The current entry is skipped so it
     * is not selected again on every tick.
     */
    private void selectFlagNearTime() {
        /* Search near flag and select then. */
        for (int i = 0; i < flags.size(); i++) {
            if (i == currentFlagIndex)
                continue;

            FlagModel flag = flags.get(i);
            if (flag.getnFlagTimeStamp() <= currentTime && (currentTime - flag.getnFlagTimeStamp()) < 300) {
                selectFlag(i, flag);
                break;
            }
        }
    }

    private WaveformView waveView = null;
    private void refreshWaveform() {
        if (waveView != null) {
            waveView.setCurrentTime(currentTime);
            // Redrawing is skipped while the user drags the waveform, so progress ticks do not
            // fight the drag.
            if (!waveView.isDraggingView()) {
                waveView.postInvalidate();
            }
        }
    }

    /* Number of progress updates to skip redrawing after a replay seek. */
    private int pendingSeekTicks = -1;
    /**
     * Does nothing unless replaying. It loops the selected entry's segment, from its timestamp to
     * the next entry's timestamp or to the end of the audio. The player is (re)started whenever no
     * play request is pending.
     */
    private void replayFromTime(int iCurTime) {
        if (replaying) {
            int stopTime = player.getDuration();
            if ((currentFlagIndex + 1) < flags.size())
                stopTime = flags.get(currentFlagIndex + 1).getnFlagTimeStamp();

            int startTime = flags.get(currentFlagIndex).getnFlagTimeStamp();

            // Entry 0 is never sought back, so replaying it plays on to the end. For a flag at
            // 10000 ms followed by one at 15000 ms, a position of 15020 ms seeks back to 10000.
            if (0 != currentFlagIndex && (iCurTime >= stopTime || iCurTime <= startTime)) {

                player.seekTo(startTime);
                if (player.isPlayRequested()) {
                    player.start();
                }

                synchronized (timeLock) {
                    currentTime = startTime;
                }

                // The tick that seeks sets 5 and decrements it to 4. The next five ticks see 4
                // down to 0 and also skip, and only then does it reach -1. That makes six ticks in
                // all without a waveform redraw.
                pendingSeekTicks = 5;
            }

            if (!player.isPlayRequested()) {
                player.play();
            }

            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        }
    }

    private void confirmDeleteFlag(final int flagIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through Yes, which deletes, or No, which only
        // logs.
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.dlg_delete_title));
        builder.setMessage(getResources().getString(R.string.dlg_delete_content));

        builder.setPositiveButton(R.string.dlg_delete_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFlag(flagIndex);
                ((mainApplication)getApplication()).sendEvent("DeleteFlagAction", "yes");
            }
        });

        builder.setNegativeButton(R.string.dlg_delete_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((mainApplication)getApplication()).sendEvent("DeleteFlagAction", "no");
            }
        });

        builder.show();
    }

    private void deleteFlag(final int flagIndex) {
        /* Remove the flag from the database. */
        if (database != null) {
            // The row is deleted by the entry's id before the list entry is removed.
            database.deleteFlag(flags.get(flagIndex).getnId());
        }

        /* Remove flag and refresh wave form. */
        if (flagIndex > 0 && flagIndex < flags.size()) {
            flags.remove(flagIndex);

            // The selection moves back once the entry is removed, so the title edit writes into the
            // flag it shows: to the previous flag when the selected one goes, else with its own flag.
            if (currentFlagIndex >= flagIndex) {
                // Example: with entry 3 selected, deleting entry 2 selects index 2, which is the
                // same flag shifted down. Deleting the selected entry 2 selects entry 1.
                selectFlag(currentFlagIndex - 1, flags.get(currentFlagIndex - 1));
            }
        }

        // Redraws the marks, since waveView holds the same list.
        refreshWaveform();

        flagAdapter.notifyDataSetChanged();

        ((mainApplication)getApplication()).sendEvent("DetailAction", "delete_flag");

        changed = true;
    }

    /**
     * Delete flag button is clicked.
     */
    public void OnShowFlagDeleteClick(View view) {

        // Asks for confirmation when the row reports content inside or the entry has content text,
        // and deletes at once otherwise.
        DetailFlagView currentItem = (DetailFlagView)flagRecycler.getLayoutManager().findViewByPosition(currentFlagIndex);
        FlagModel currentFlag = flags.get(currentFlagIndex);
        if (currentItem.isContentInside() || !currentFlag.getStrFlagContent().isEmpty()) {
            confirmDeleteFlag(currentFlagIndex);
        } else {
            deleteFlag(currentFlagIndex);
        }
    }

    /**
     * Replay flag button is clicked.
     */
    public void OnShowFlagReplayClick(View view) {
        ImageButton replay = (ImageButton)view;
        if (replay != null && player != null) {
            if (replaying == true) {
                OnPauseBtnClick(view);
            } else {
                // Must be set before replayFromTime, which does nothing while replaying is false.
                replaying = true;

                int startTime = flags.get(currentFlagIndex).getnFlagTimeStamp();
                replayFromTime(startTime);

                // For entry 0, replayFromTime neither seeks nor restarts when a play request is
                // pending, so playback is started here.
                if (currentFlagIndex == 0 && player.isPlayRequested()) {
                    player.start();
                }

                replay.setImageResource(R.drawable.ic_repeat_tapped_36dp);

                ImageButton flagButton = findViewById(R.id.btn_detail_flag);
                // Adding flags is disabled for as long as the replay runs, which matches the guard
                // in OnAddFlagBtnClick.
                flagButton.setEnabled(false);
                flagButton.setImageResource(R.drawable.ic_mark_disable_48dp);
            }
        }

        ((mainApplication)getApplication()).sendEvent("DetailAction", "replay");
    }

    /**
     * Cleared by the dialog's cancel button and set again for each new clip. The WAV splitter
     * reads it through onProgress.
     */
    boolean clipRunning = true;
    /**
     * Allows only one clip at a time. It is set when a clip starts and cleared when the clip
     * thread finishes.
     */
    boolean sharingPiece = false;
    /**
     * Share flag button is clicked.
     */
    public void OnShowFlagShareClick(View view) {
        if (sharingPiece) {
            Toast.makeText(this, "Sharing piece of recorder.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Entry 0, or a missing player, shares the whole file instead of a piece.
        if (currentFlagIndex == 0 || player == null) {
            OnShareClick(view);
            return;
        }

        if (currentFlagIndex > 0 && currentFlagIndex < flags.size()) {

            sharingPiece = true;
            clipRunning = true;
            FlagModel currentFlag = flags.get(currentFlagIndex);
            // Clip name: the recording name, an underscore, then the flag name or a short time
            // label, plus the recording's extension. The clip is written in the recording's
            // directory.
            String clipPath = recording.getStrFilePath() + File.separator + recording.getStrFileName() + "_";
            if (null != currentFlag.getStrFlagName() && !currentFlag.getStrFlagName().isEmpty()) {
                clipPath += currentFlag.getStrFlagName();
            } else {
                clipPath += AudioUtils.formatShortDuration(AudioUtils.millisToSeconds(currentFlag.getnFlagTimeStamp()));
            }

            clipPath += "." + AudioType.valueOf(recording.getnFileType()).toString().toLowerCase();
            final String clipFilePath = clipPath;

            final int startTime = currentFlag.getnFlagTimeStamp();
            int endTime = startTime;

            // The clip ends at the next entry's timestamp, or at the audio duration for the last
            // entry. With flags at 10000 and 25000 ms, the first gives a 15 s clip.
            if (currentFlagIndex == (flags.size() - 1)) {
                endTime = player.getDuration();
            } else {
                endTime = flags.get(currentFlagIndex + 1).getnFlagTimeStamp();
            }

            final int stopTime = endTime;

            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(getString(R.string.dlg_delete_title));

            dialog.setMessage("Generating a clip file.");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancel only clears clipRunning, which each clip sets again. The splitter then sees
            // false returned from onProgress, and the cut-short clip is not shared.
            dialog.setButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clipRunning = false;
                }
            });
            // WAV is split with progress and a cancel option. MP3 is cut with no listener and then
            // shared.
            switch (AudioType.valueOf(recording.getnFileType())) {
                case WAV: {

                    // The cut runs on a new thread so that file work stays off the UI thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            audioEditor.splitWav(filePath,
                                    clipFilePath,
                                    startTime,
                                    stopTime,
                                    new AudioWAVFileSplitter.WavSplitterListener() {
                                        private int lastProgress = 0;

                                        @Override
                                        public void onStart() {
                                            RecodingDetailActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog is shown only for clips of 30 s or
                                                    // longer, so short clips finish without it.
                                                    if (stopTime - startTime >= 30000)
                                                        dialog.show();
                                                }
                                            });
                                        }

                                        @Override
                                        public boolean onProgress(int progress) {
                                            // setProgress is called only when the value changes.
                                            if (dialog != null && lastProgress != progress) {
                                                lastProgress = progress;
                                                dialog.setProgress(progress);
                                            }

                                            return clipRunning;
                                        }

                                        @Override
                                        public void onCompleted() {
                                            if (dialog != null)
                                                dialog.dismiss();

                                            sharingPiece = false;
                                            ShareHelper shareHelper = new ShareHelper(RecodingDetailActivity.this);
                                            // A clip cancelled from the dialog is not shared.
                                            if (clipRunning)
                                                shareHelper.shareFile(clipFilePath, 0);
                                        }
                                    });
                        }
                    });

                    thread.start();
                }
                break;

                case MP3: {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            audioEditor.cutMp3(RecodingDetailActivity.this.filePath,
                                    clipFilePath,
                                    startTime,
                                    stopTime, null);

                            ShareHelper shareHelper = new ShareHelper(RecodingDetailActivity.this);
                            shareHelper.shareFile(clipFilePath, 0);

                            // Cleared only after sharing is requested, so a second share press in
                            // the meantime shows the busy toast.
                            sharingPiece = false;
                        }
                    });

                    thread.start();
                }
                break;
            };
        }

        ((mainApplication)getApplication()).sendEvent("DetailAction", "share_piece");
    }

    /* Listener for Audio editor. */
    private WaveformLoader.WaveformListener audioEditorListener = new WaveformLoader.WaveformListener() {
        @Override
        public boolean onProgress(double fractionComplete) {

            return true;
        }

        @Override
        public boolean onCompleted(boolean cancelled, int[] waveformData) {
            // Posted to the UI thread because the waveform view is touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WaveformView waveImg = findViewById(R.id.waveView);
                    waveImg.setSoundFile(audioEditor.getSoundFile());

                    waveView.setCurrentTime(currentTime);
                    waveImg.postInvalidate();
                }
            });

            return true;
        }

        @Override
        public boolean onUpdate(int start, final int end, int[] data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WaveformView waveImg = findViewById(R.id.waveView);
                    // Passes the partial sound file with the end offset, so the waveform is drawn
                    // progressively while loading.
                    waveImg.updateSoundFileData(audioEditor.getSoundFile(), end);
                    waveImg.postInvalidate();
                }
            });

            return false;
        }
    };

    /* Player listener. */
    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onPrepared() {
            // The total time is only known once the player is prepared.
            waveView.setTotalWaveTime(player.getDuration());
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onCompletion() {

            if (playButton != null && pauseButton != null) {
                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }

            synchronized (timeLock) {
                // Pins the position at the end so that an active replay sees a time at or past its
                // stop. A flag segment then seeks back to its start, and entry 0 restarts through
                // play.
                currentTime = player.getDuration();
            }

            replayFromTime(currentTime);

            refreshWaveform();
        }

        @Override
        public void onError() {
        }

        @Override
        public void onProgress(int millis) {
            int totalTime = player.getDuration();

            synchronized (timeLock) {
                currentTime = millis;
            }

            // Each tick checks whether the replayed segment has been left.
            replayFromTime(millis);

            // Waveform redraws are held back while pendingSeekTicks counts down after a replay
            // seek.
            if (pendingSeekTicks < 0) {
                refreshWaveform();
            }

            if (pendingSeekTicks >= 0)
                pendingSeekTicks--;

            // Outside replay the selection follows playback. During replay the looped entry stays
            // selected.
            if (!replaying) {
                selectFlagNearTime();
            }
        }
    };

    /**
     * Listener for responding seek action from commands of waveform.
     */
    private WaveformView.WaveMoveActionListener waveMoveListener = new WaveformView.WaveMoveActionListener() {
        @Override
        public void onTouchDown(int x) {
        }

        @Override
        public void onTouchMove(int x) {

        }

        @Override
        public void onTouchUp(int x) {
            synchronized (timeLock) {
                // x is used as a time in milliseconds, both for currentTime and as the seek
                // target.
                currentTime = x;
            }

            if (player != null) {
                player.seekTo(x);
            }
        }
    };

    private DetailFlagView.MarkActionListener markActionListener = new DetailFlagView.MarkActionListener() {
        @Override
        public void onDeleteMark(DetailFlagView flagView, FlagModel flag) {

            // Starts at 1 so the recording entry cannot be deleted from a row. Entries are matched
            // by id.
            for (int i = 1; i < flags.size(); i++) {
                if (flag.getnId() == flags.get(i).getnId()) {
                    if (flagView.isContentInside() || (flag.getStrFlagContent() != null && !flag.getStrFlagContent().isEmpty())) {
                        confirmDeleteFlag(i);
                    } else {
                        deleteFlag(i);
                    }
                    break;
                }
            }
        }

        @Override
        public void onClickMark(FlagModel flag) {

            /* Search the clicked flag and select it. */
            for (int i = 0; i < flags.size(); i++) {
                // Matches by id, selects the entry and seeks the player to its time, so playback
                // continues from the flag.
                if (flag.getnId() == flags.get(i).getnId()) {
                    selectFlag(i, flag);
                    if (player != null)
                        player.seekTo(flag.getnFlagTimeStamp());

                    break;
                }
            }
        }

        @Override
        public int onGetCurrentPosition() {
            // The adapter asks for this to highlight the selected row.
            return currentFlagIndex;
        }
    };

    private AlphaAnimation fadeOutAnimation = null;
    private AlphaAnimation fadeInAnimation = null;

    /**
     * Prepare fade out of view.
     */
    private void prepareFadeOut(int duration) {
        // A negative duration keeps the previous animation object.
        if (duration < 0)
            return;

        // Any running fade is cancelled before it is replaced.
        if (fadeOutAnimation != null)
            fadeOutAnimation.cancel();

        fadeOutAnimation = new AlphaAnimation(1.00f, 0.00f);
        fadeOutAnimation.setDuration(duration);
        // fillAfter keeps the final alpha once the animation ends.
        fadeOutAnimation.setFillAfter(true);
    }

    /**
     * Prepare fade in of view.
     */
    private void prepareFadeIn(int duration) {
        if (duration < 0)
            return;

        if (fadeInAnimation != null)
            fadeInAnimation.cancel();

        fadeInAnimation = new AlphaAnimation(0.00f, 1.00f);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setFillAfter(true);
    }

    /**
     * Sort flags.
     */
    private void sortFlags() {
        // The sort runs in place on the list that the adapter and waveform share.
        if (flags != null)
            Collections.sort(flags, new FlagTimeComparator());
    }

    /**
     * Comparator of flags.
     */
    class FlagTimeComparator implements Comparator<FlagModel> {
        @Override
        public int compare(FlagModel flag1, FlagModel flag2) {
            // Ascending by timestamp using subtraction: 3000 against 12000 gives -9000, so the
            // 3000 ms flag comes first.
            return flag1.getnFlagTimeStamp() - flag2.getnFlagTimeStamp();
        }
    }
}
