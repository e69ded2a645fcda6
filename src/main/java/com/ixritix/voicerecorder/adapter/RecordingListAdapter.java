/*
 * Drives the recordings list, whose rows are either date headers or recording entries, chosen by
 * each item's view type. A recording row can play its file inline. The play button builds one
 * AudioPlayer and one WaveformLoader, shared by the whole adapter, for the row recorded in
 * playingPosition, after tearing down the previous row's pair. It then feeds waveform samples and
 * playback progress into that row's wave view. The more button opens a popup to rename, share or
 * delete the file, and these change the repository, the list and the file on disk. Tapping a row's
 * info area or waveform resets playback and opens the detail screen.
 */
package com.ixritix.voicerecorder.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixritix.voicerecorder.activity.RecodingDetailActivity;
import com.ixritix.voicerecorder.animation.FadeAnimations;
import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.util.ShareHelper;
import com.ixritix.voicerecorder.model.AudioType;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.ixritix.voicerecorder.playback.AudioPlayer;
import com.ixritix.voicerecorder.playback.WaveformLoader;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.ixritix.voicerecorder.view.recPlayView;
import com.sheldon.base.voicerecorder.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class RecordingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private Activity activity;

    /**
     * Player for the row at playingPosition. It is created on the first play tap of a row and
     * released by stopPlayback, or when another row takes over playback.
     */
    private AudioPlayer player;

    private WaveformLoader waveformLoader;

    private List<RecordingItem> items;

    private LayoutInflater inflater;

    /**
     * -1 while no row is playing; otherwise the position of the row that owns player and
     * waveformLoader. stopPlayback checks it to decide whether there is anything to release.
     */
    private int playingPosition = -1;

    /**
     * Track length reported by the player once prepared. It stays -1 until then, and onProgress
     * skips updates while it is -1, so no division by an unknown length happens.
     */
    private int playingDuration = -1;

    private int pendingPosition;

    /**
     * Remembers which row is expanded, so trackPosition can restore the right expanded state on a
     * recycled holder during bind.
     */
    FadeAnimations.ExpandHelper<RecordingViewHolder> tracker = new FadeAnimations.ExpandHelper<>();

    public void setPendingPosition(int position) {
        this.pendingPosition = position;
    }

    public RecordingListAdapter(Activity activity, List<RecordingItem> items) {
        this.context = activity;
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    public RecordingListAdapter(Activity activity) {
        this(activity, null);
    }

    /**
     * Returns the live list; changes made to it affect the adapter directly.
     */
    public List<RecordingItem> getItems() {
        return items;
    }

    /**
     * Swaps the list without notifying; the caller must trigger the refresh.
     */
    public void setItems(List<RecordingItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The list is read without a null check, so items must be set before the adapter is
        // attached.
        return items.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Header rows use only the item's title, while recording rows use only its RecordingModel.
        final RecordingItem item = items.get(position);
        if (holder instanceof DateViewHolder) {

            ((DateViewHolder) holder).dateView.setText(item.getTitle());

        } else if (holder instanceof RecordingViewHolder) {

            final RecordingViewHolder viewHolder = (RecordingViewHolder) holder;

            viewHolder.fileTypeView.setText(AudioType.valueOf(item.getRecording().getnFileType()).toString());

            viewHolder.fileNameView.setText(item.getRecording().getStrFileName());

            viewHolder.flagCountView.setText(Integer.toString(item.getRecording().getnFlagCount()));


            viewHolder.timeView.setText(AudioUtils.formatDuration(item.getRecording().getnTime()));

            viewHolder.sizeView.setText(AudioUtils.formatFileSize(item.getRecording().getnFileSize()));

            // A recycled holder that last showed the playing row must be reset to the play icon
            // and IDLE when it is bound elsewhere. The row that is actually playing keeps its icon
            // and state.
            if (playingPosition != position) {
                viewHolder.playButton.setImageResource(R.drawable.ic_play_36dp);
                viewHolder.state = PlaybackState.IDLE;
            }

            // Listeners are attached again on every bind because each one captures the item,
            // holder and position of that bind.
            setupMoreButton(item, viewHolder, position);

            setupPlayButton(item, viewHolder, position);

            setupOpenDetail(item, viewHolder, position);

            // Applies the tracker's expand state for this position to the holder, which may have
            // been recycled from another row.
            viewHolder.trackPosition(position);
        }
    }

    /**
     * Hooks up opening the detail screen.
     */
    private void setupOpenDetail(final RecordingItem item, final RecordingViewHolder holder, final int position) {
        // The info block and the waveform container share one listener, so either one opens the
        // detail screen.
        LinearLayoutCompat info = holder.itemView.findViewById(R.id.op_content);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, RecodingDetailActivity.class);

                intent.putExtra(RecodingDetailActivity.EXTRA_DETAIL_ID, item.getRecording().getnId());

                // On Jelly Bean and later, the activity's record view and this row's file name are
                // passed as shared elements named playview and filename. The transition pairs them
                // with views of the same names on the detail screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    Pair<View, String> playViewPair = new Pair<>(activity.findViewById(R.id.record), "playview");

                    Pair<View, String> fileNamePair = new Pair<>(holder.fileNameView, "filename");

                    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, playViewPair, fileNamePair);

                    // RESULT_CHANGED is passed as the request code, so the host activity receives
                    // it back as requestCode in onActivityResult.
                    activity.startActivityForResult(intent, RecodingDetailActivity.RESULT_CHANGED, activityOptions.toBundle());

                } else {

                    activity.startActivityForResult(intent, RecodingDetailActivity.RESULT_CHANGED);
                }
                // Collapses the row and stops playback once the detail screen has been launched.
                resetPlayback(holder);
            }
        };

        info.setOnClickListener(listener);

        holder.waveContainer.setOnClickListener(listener);
    }

    private void setupPlayButton(final RecordingItem item, final RecordingViewHolder holder, final int position) {
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RecordingRepository repository = new RecordingRepository();

                // On every tap, before either branch runs, the wave view is primed with the stored
                // length, the total time label and the recording's flags loaded from the
                // repository.
                holder.waveView.setnTimeLength(item.getRecording().getnTime());

                holder.waveTimeView.setText(AudioUtils.formatDuration(item.getRecording().getnTime()));

                holder.waveView.setFlagModelList(repository.getFlags(item.getRecording().getnId()));

                // A tap on a row other than the playing one tears down the current player and
                // loader, then builds a fresh pair for this row's file.
                if (playingPosition != position) {


                    if (playingPosition != -1) {
                        if (player.isPlayRequested()) {
                            player.stop();
                        }
                        player.destroy();
                        player = null;
                        playingDuration = -1;

                        Log.e("POS", "" + playingPosition);

                        // The rebind happens on a later layout pass. By then playingPosition has
                        // moved to this row, or to -1 if prepare fails, so onBindViewHolder resets
                        // the old row to the play icon and IDLE.
                        notifyItemChanged(playingPosition);

                        waveformLoader.stopLoading();
                        waveformLoader = null;

                    }


                    // The file path is directory, separator, file name, a dot and the lower-cased
                    // type name. For example, directory /rec, name take1 and a type printing as
                    // WAV give /rec/take1.wav.
                    String path = item.getRecording().getStrFilePath() + File.separator + item.getRecording().getStrFileName();

                    final String filepath = path + "."
                            + AudioType.valueOf(item.getRecording().getnFileType()).toString().toLowerCase();


                    waveformLoader = new WaveformLoader();


                    // Only onUpdate draws anything. The progress and completion callbacks just
                    // return true.
                    waveformLoader.loadFile(filepath, 1000, new WaveformLoader.WaveformListener() {
                        @Override
                        public boolean onProgress(double fractionComplete) {
                            return true;
                        }

                        @Override
                        public boolean onCompleted(boolean cancelled, int[] waveformData) {
                            return true;
                        }

                        @Override
                        public boolean onUpdate(int start, int end, int[] data) {

                            // Copies the samples into a float array of length end. Missing entries
                            // are padded with 0 and extra entries are dropped: end=5 with 3 samples
                            // gives [a, b, c, 0, 0]. An empty update leaves the view unchanged.
                            if (data.length > 0) {

                                float[] samples = new float[end];

                                for (int j = 0; j < end; j++) {

                                    if (j < data.length) {
                                        samples[j] = data[j];
                                    } else {
                                        samples[j] = 0;
                                    }

                                }

                                holder.waveView.setmDatas(samples);
                                // postInvalidate is used so the redraw can be requested even if
                                // this callback arrives off the UI thread.
                                holder.waveView.postInvalidate();
                            }

                            return true;
                        }
                    });


                    player = new AudioPlayer(context);

                    player.setListener(new AudioPlayer.PlayerListener() {
                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onPrepared() {
                            // The duration is cached here so that onProgress can turn a playback
                            // position into a fraction.
                            playingDuration = player.getDuration();
                        }

                        @Override
                        public void onStopped() {

                        }

                        @Override
                        public void onPaused() {

                            // The icon flips back only when the row believes it is playing. A row
                            // in IDLE or already paused is left untouched, and the same holds for
                            // completion below.
                            if (holder.state == PlaybackState.PLAYING) {
                                holder.state = PlaybackState.PAUSE;
                                holder.playButton.setImageResource(R.drawable.ic_play_36dp);
                            }
                        }

                        @Override
                        public void onCompletion() {
                            if (holder.state == PlaybackState.PLAYING) {
                                holder.state = PlaybackState.COMPLETE;
                                holder.playButton.setImageResource(R.drawable.ic_play_36dp);
                            }
                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onProgress(int progress) {
                            if (playingDuration != -1) {
                                // The cast to float avoids integer division. The fraction is then
                                // scaled by the recording's stored time for the label. With a
                                // duration of 20000, progress of 5000 and a stored time of 60, the
                                // bar sits at 0.25 and the label shows 15.
                                float fraction = (float) progress / playingDuration;
                                holder.waveView.setmProgress(fraction);
                                holder.waveView.invalidate();
                                int elapsedSeconds = (int) (fraction * item.getRecording().getnTime());
                                holder.waveTimeView.setText(AudioUtils.formatDuration(elapsedSeconds));
                            }
                        }
                    });

                    // If prepare fails, the icon and the state are left unchanged; the new player
                    // and loader are released and no row is playing, as the old ones are gone.
                    if (player.prepare(filepath)) {
                        player.play();

                        ((AppCompatImageView) view).setImageResource(R.drawable.ic_pause_36dp);

                        playingPosition = position;

                        holder.state = PlaybackState.PLAYING;
                    } else {
                        player.destroy();
                        player = null;
                        waveformLoader.stopLoading();
                        waveformLoader = null;
                        playingPosition = -1;
                    }

                    // Runs whether or not prepare succeeded, and toggles this row in the expand
                    // helper.
                    tracker.toggle(holder);
                } else {
                    // A repeated tap on the playing row is resolved by the holder's own state.
                    switch (holder.state) {
                        case PLAYING:
                            if (player.isPlayRequested()) {
                                // State and icon are not changed here; the onPaused callback
                                // updates them when the player reports the pause.
                                player.pause();
                            }
                            break;
                        case PAUSE:
                            if (player.isPlayRequested()) {
                                player.start();
                            }
                            holder.state = PlaybackState.PLAYING;
                            holder.playButton.setImageResource(R.drawable.ic_pause_36dp);
                            break;
                        case COMPLETE:
                        case IDLE:
                        default:
                            // Plays the same prepared file again from COMPLETE or IDLE, setting
                            // the state directly rather than waiting for a callback.
                            player.play();
                            holder.state = PlaybackState.PLAYING;
                            holder.playButton.setImageResource(R.drawable.ic_pause_36dp);
                            break;
                    }
                }
            }
        });
    }

    private void setupMoreButton(final RecordingItem item, final RecordingViewHolder holder, final int position) {

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(activity, holder.moreButton);
                popup.getMenuInflater().inflate(R.menu.menu_list_recorder, popup.getMenu());


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setIcon(R.mipmap.ic_launcher);
                        // The current file's path is built once and is used by the rename (as the
                        // source file), by share and by delete.
                        final String path = AudioUtils.buildFilePath(item.getRecording().getStrFilePath(),
                                item.getRecording().getStrFileName(),
                                item.getRecording().getnFileType());

                        switch (menuItem.getItemId()) {

                            case R.id.rename_menu:
                                builder.setTitle(context.getString(R.string.dlg_rename_title));
                                final EditText text = new EditText(context);

                                text.setText(item.getRecording().getStrFileName());
                                text.setSelectAllOnFocus(true);

                                builder.setView(text);

                                builder.setPositiveButton(R.string.dlg_delete_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String inputName = text.getText().toString();

                                        // Empty input closes the dialog with no rename and no
                                        // toast.
                                        if (inputName != null && inputName.length() > 0) {
                                            boolean renamed = false;

                                            File current = new File(path);

                                            String newPath = AudioUtils.buildFilePath(item.getRecording().getStrFilePath(),
                                                    inputName,
                                                    item.getRecording().getnFileType());

                                            // Renames only when no file exists at the target path
                                            // and the name passes containsIllegalChars. The model
                                            // and repository are updated only after renameTo
                                            // succeeds, so a failed move leaves the stored name
                                            // unchanged.
                                            if (!(new File(newPath).exists()) && !AudioUtils.containsIllegalChars(inputName)) {
                                                renamed = current.renameTo(new File(newPath));

                                                if (renamed) {
                                                    RecordingRepository repository = new RecordingRepository();

                                                    item.getRecording().setStrFileName(inputName);

                                                    repository.updateRecording(item.getRecording());

                                                    notifyItemChanged(position);
                                                }
                                            }

                                            // Shows the same toast for a rejected name and for a
                                            // failed file move.
                                            if (!renamed) {
                                                Toast.makeText(context, "Rename failed.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });

                                builder.setNegativeButton(R.string.dlg_delete_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                AlertDialog dialog = builder.create();

                                // Asks for the soft keyboard once the dialog is showing, so the
                                // pre-selected name can be typed over at once.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                                        keyboard.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });

                                dialog.show();

                                break;
                            case R.id.share_menu:
                                ShareHelper shareHelper = new ShareHelper(activity);
                                shareHelper.shareFile(path, 0);
                                break;

                            case R.id.delete_menu:
                                builder.setTitle(item.getRecording().getStrFileName());
                                builder.setMessage(context.getResources().getString(R.string.dlg_delete_recorder));
                                builder.setPositiveButton(R.string.dlg_delete_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Resets playback first, then removes the recording from
                                        // the repository, from the list (matched by the item
                                        // itself) and from disk. notifyDataSetChanged rebinds
                                        // everything because every position after the removed item
                                        // shifts.
                                        resetPlayback(holder);

                                        RecordingRepository repository = new RecordingRepository();
                                        repository.deleteRecording(item.getRecording().getnId());
                                        items.remove(item);

                                        File file = new File(path);
                                        file.delete();

                                        notifyDataSetChanged();

                                        if (player != null && player.isPlayRequested()) {
                                            player.stop();
                                            player.destroy();
                                            playingPosition = -1;
                                        }
                                    }
                                });

                                builder.setNegativeButton(R.string.dlg_delete_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                builder.show();

                                break;
                        }
                        return true;
                    }
                });

                // Reads the support PopupMenu's private mPopup helper by reflection to force menu
                // icons to show. If the field is missing or cannot be accessed, the stack trace is
                // printed and the menu is shown as usual.
                try {
                    Field field = popup.getClass().getDeclaredField("mPopup");
                    field.setAccessible(true);
                    MenuPopupHelper helper = (MenuPopupHelper) field.get(popup);
                    helper.setForceShowIcon(true);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                popup.show();
            }
        });
    }


    @Override
    public int getItemViewType(int position) {
        // The item's stored view type selects the holder in onCreateViewHolder: 0 builds a date
        // header and 1 builds a recording row.
        return items.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            // date header
            case 0:

                View dateView = inflater.inflate(R.layout.item_recording_date, parent, false);
                viewHolder = new DateViewHolder(dateView);
                break;

            // recording entry
            case 1:

                View itemView = inflater.inflate(R.layout.item_recording_detail, parent, false);
                viewHolder = new RecordingViewHolder(itemView);
                break;

            default:

                break;
        }

        return viewHolder;
    }

    class DateViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView dateView;

        public DateViewHolder(final View itemView) {
            super(itemView);

            dateView = itemView.findViewById(R.id.item_date);

        }
    }

    /**
     * Holds the row's views and its own PlaybackState. The play button handler and the player
     * callbacks both read and change that state.
     */
    class RecordingViewHolder extends RecyclerView.ViewHolder implements FadeAnimations.ExpandableHolder {

        AppCompatTextView fileTypeView;
        AppCompatTextView fileNameView;
        AppCompatTextView flagCountView;
        AppCompatTextView timeView;
        AppCompatTextView sizeView;
        AppCompatImageView playButton;
        AppCompatImageView moreButton;

        RelativeLayout waveContainer;

        recPlayView waveView;

        AppCompatTextView waveTimeView;

        PlaybackState state = PlaybackState.IDLE;


        public RecordingViewHolder(final View itemView) {
            super(itemView);

            fileTypeView = itemView.findViewById(R.id.item_file_type);
            fileNameView = itemView.findViewById(R.id.item_file_name);
            flagCountView = itemView.findViewById(R.id.item_flag_num);
            timeView = itemView.findViewById(R.id.item_time);
            sizeView = itemView.findViewById(R.id.item_file_size);
            playButton = itemView.findViewById(R.id.play_btn);
            waveContainer = itemView.findViewById(R.id.wave_view);
            waveView = waveContainer.findViewById(R.id.wave);
            waveTimeView = waveContainer.findViewById(R.id.wave_time);
            moreButton = itemView.findViewById(R.id.more_btn);
        }


        @Override
        public View getExpandView() {
            return waveContainer;
        }

        public void trackPosition(int position) {
            tracker.applyState(this, position);
        }
    }

    /**
     * Collapses the given holder whenever any row is selected, stops playback, then clears the
     * selection and rebinds every row.
     */
    private void resetPlayback(RecordingViewHolder holder) {

        // The holder is toggled only when the tracker has some selected row, which is not
        // necessarily this one.
        if (tracker.hasSelection()) {
            tracker.toggle(holder);
        }

        stopPlayback();
        playingPosition = -1;
        // Clearing the selection means the rebind triggered below gives trackPosition no selected
        // row to restore.
        tracker.setSelectedPosition(RecyclerView.NO_POSITION);
        holder.state = PlaybackState.IDLE;
        notifyDataSetChanged();
        // stopPlayback above has already released and cleared the player and waveformLoader of a
        // playing row.
        if (player != null && player.isPlayRequested()) {
            player.stop();
            player.destroy();
        }
    }

    /**
     * Does nothing when no row is playing. Otherwise it stops and releases the player and loader,
     * clears both and resets the position and duration, so the next play tap on any row builds a
     * fresh pair. It does not rebind the row, so the caller must refresh the icon, as
     * resetPlayback does.
     */
    public void stopPlayback() {

        if (playingPosition != -1) {
            if (player.isPlayRequested()) {
                player.stop();
            }
            player.destroy();
            player = null;
            playingPosition = -1;
            playingDuration = -1;
            waveformLoader.stopLoading();
            waveformLoader = null;

        }
    }


    /**
     * One list entry. A header uses title and a recording row uses recording; viewType chooses
     * between them, using the values 0 and 1 that onCreateViewHolder expects.
     */
    public static class RecordingItem {
        private String title;
        private int viewType;

        private RecordingModel recording;


        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public RecordingModel getRecording() {
            return recording;
        }

        public void setRecording(RecordingModel recording) {
            this.recording = recording;
        }

        public int getViewType() {
            return viewType;
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Per-row playback state. IDLE holds after a bind to a non-playing position or after a reset,
     * PAUSE after onPaused and COMPLETE after onCompletion. A tap in COMPLETE or IDLE on the
     * playing row calls play again.
     */
    private enum PlaybackState {
        IDLE,
        PLAYING,
        PAUSE,
        COMPLETE
    }
}
