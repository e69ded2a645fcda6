/*
 * Lists saved recordings under date headers, loading them through RecordingRepository and building
 * the rows in onLoaded. When opened without the no-return extra, onCreate runs a count check.
 * onPostCreate then forwards at once to MainActivity, passing whether no recordings exist, so only
 * with the extra does the list stay on screen. Back, the record button and that forward all leave
 * through openMainActivity. A change reported back from the detail screen updates the matching row
 * in place.
 */
package com.ixritix.voicerecorder.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixritix.voicerecorder.adapter.RecordingListAdapter;
import com.ixritix.voicerecorder.storage.RecordingRepository;
import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.model.RecordingModel;
import com.sheldon.base.voicerecorder.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RecordListActivity extends AppCompatActivity implements
        RecordingRepository.RecordingsCallback {

    private RecyclerView recordingsList;
    private RecordingListAdapter adapter;
    private RelativeLayout contentLayout, toolbarLayout;
    private boolean hasRecordings = false;
    private boolean recNone = false;
    /**
     * Read from the no-return extra; when true, the count check, and with it the forward to
     * MainActivity, is skipped.
     */
    private boolean skipReturn = false;
    private boolean finishing = false;

    private void loadRecordings(final RecordingListAdapter adapter) {
        // Results come back through this activity's onLoaded or onError callbacks.
        RecordingRepository repo = new RecordingRepository();
        repo.loadAsync(this);
    }

    private void checkRecordings() {
        RecordingRepository repo = new RecordingRepository();
        // Both branches set hasRecordings, so onPostCreate will forward; recNone records whether
        // the count was zero.
        int totalRecordings = repo.countRecordings();

        if (totalRecordings > 0) {
            hasRecordings = true;
            recNone = false;
        } else {
            hasRecordings = true;
            recNone = true;
        }
    }

    /*
        Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_list);

        skipReturn = getIntent().getBooleanExtra(getString(
                R.string.intent_notturnback), false);

        setupToolbar();

        contentLayout = findViewById(R.id.content);
        toolbarLayout = findViewById(R.id.toolbar);

        recordingsList = findViewById(R.id.recordings);

        // The adapter is attached to the list only in onLoaded, once its items exist.
        adapter = new RecordingListAdapter(this);

        loadRecordings(adapter);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        recordingsList.setLayoutManager(lm);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)recordingsList.getItemAnimator();
        // With change animations off, rows updated through notifyItemChanged redraw without
        // flashing.
        itemAnimator.setSupportsChangeAnimations(false);

        contentLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.main_bg));

        if (!skipReturn)
            checkRecordings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.setting_menu:
                Intent intent=new Intent(RecordListActivity.this,SettingsActivity.class);
                startActivity(intent);
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The edited recording and its flags are read again by id. The first recording row with
        // the same id gets the new name and flag count, and then only that row is redrawn.
        if (resultCode == RecodingDetailActivity.RESULT_CHANGED) {
            int id = data.getIntExtra(RecodingDetailActivity.EXTRA_DETAIL_ID, 0);
            RecordingRepository repo = new RecordingRepository();
            RecordingModel recording = repo.findRecording(id);
            List<FlagModel> flags = repo.getFlags(id);
            for (int i=0; i<adapter.getItems().size(); ++i) {
                // View type 1 rows hold recordings; type 0 rows are date headers with no
                // recording.
                if (1 == adapter.getItems().get(i).getViewType()) {
                    RecordingModel r = adapter.getItems()
                            .get(i)
                            .getRecording();
                    if (recording.getnId() == r.getnId()) {
                        adapter.getItems()
                               .get(i)
                               .getRecording()
                               .setStrFileName(recording.getStrFileName());
                        adapter.getItems()
                               .get(i)
                               .getRecording()
                               .setnFlagCount(
                                       flags != null ? flags.size() : 0);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so the forward uses the flags that checkRecordings set.
        if (hasRecordings)
            openMainActivity(false, recNone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's playback so that it does not outlive the screen.
        adapter.stopPlayback();
    }

    @Override
    public void onError(String errorMessage) {
    }

    @Override
    public void onLoaded(final List<RecordingModel> recordings) {
        // Example: A and B dated d1, then C dated d2, give five rows: header d1, A, B, header d2,
        // C. A header is added only the first time a date value appears, so a date seen again
        // later gets no second header.
        List<RecordingListAdapter.RecordingItem> items =
                new LinkedList<RecordingListAdapter.RecordingItem>();
        Set<Object> titles = new HashSet<Object>();
        for (RecordingModel recording : recordings) {
            RecordingListAdapter.RecordingItem holder =
                    new RecordingListAdapter.RecordingItem();

            // Only add if title does not exist
            if (!titles.contains(recording.getStrDate())) {
                holder.setTitle(recording.getStrDate());
                holder.setViewType(0);
                items.add(holder);

                // new holder for the recording itself
                holder = new RecordingListAdapter.RecordingItem();
                titles.add(recording.getStrDate());
            }
            holder.setRecording(recording);
            holder.setViewType(1);
            items.add(holder);
        }
        adapter.setItems(items);
        adapter.setPendingPosition(recordings.size());
        // Attaching the adapter and notifying are posted to the UI thread, where Android requires
        // view changes to run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordingsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back opens MainActivity without auto-start instead of just closing the list.
        openMainActivity(false, recNone);
    }

    private void openMainActivity(boolean bAutoStart, boolean bRecNone){
        // bAutoStart makes MainActivity start recording from its onPostCreate; this activity
        // finishes after starting it.
        Intent intent=new Intent(RecordListActivity.this,MainActivity.class);
        intent.putExtra(getString(R.string.intent_autostart), bAutoStart);
        intent.putExtra(getString(R.string.intent_isrecnone), bRecNone);
        startActivity(intent);
        finishing = true;
        finish();
    }

    public void toggleRecord(View v) {
        // Record button handler: opens MainActivity with auto-start on.
        openMainActivity(true, recNone);
    }

    private void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.support.v4.content.ContextCompat.getColor(this, R.color.main_bg)));
            getSupportActionBar().setTitle(R.string.list_name);
        }
    }
}
