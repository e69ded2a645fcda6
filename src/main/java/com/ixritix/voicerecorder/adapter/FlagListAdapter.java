/*
 * Lists a recording's flag markers as numbered rows inflated from a layout. Each row shows its
 * timestamp as a formatted duration and has a delete icon. Deleting removes the flag from the very
 * list the adapter was given, so a caller holding that list or calling getFlags sees the removal.
 * Read-only mode disables the delete icon on rows bound after it is set.
 */
package com.ixritix.voicerecorder.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixritix.voicerecorder.util.AudioUtils;
import com.ixritix.voicerecorder.model.FlagModel;
import com.sheldon.base.voicerecorder.R;

import java.util.List;

public class FlagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<FlagModel> flags;
    private LayoutInflater inflater;
    private boolean readOnly = false;

    public FlagListAdapter(Context context, List<FlagModel> flags) {
        this.context = context;

        this.flags = flags;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Leaves the list null. getItemCount and onBindViewHolder read the list without a null check,
     * so setFlags must run before the adapter is attached.
     */
    public FlagListAdapter(Context context) {
        this(context, null);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_flag_info, parent, false);
        return new FlagInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FlagModel flag = flags.get(position);

        // Numbers are 1-based. The timestamp is divided by 1000 before formatting, so a timestamp
        // of 65000 is passed to formatDuration as 65.
        if (holder instanceof FlagInfoViewHolder) {
            ((FlagInfoViewHolder) holder).numberView.setText(Integer.toString(position + 1));
            ((FlagInfoViewHolder) holder).nameView.setText(AudioUtils.formatDuration(flag.getnFlagTimeStamp() / 1000));

            // Clickability is set on every bind because row views are recycled and may carry the
            // opposite setting from an earlier bind.
            if(readOnly) {
                ((FlagInfoViewHolder) holder).deleteView.setClickable(false);
            }else{
                ((FlagInfoViewHolder) holder).deleteView.setClickable(true);

                ((FlagInfoViewHolder) holder).deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the value captured when this row was bound. When the list
                        // has since shrunk to that size or below, nothing is removed and the count
                        // and position are logged instead.
                        if (position < getItemCount()) {
                            flags.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds every row from the removed index to the end so their numbers
                            // shift down. For example, removing index 1 from 5 flags leaves 4, and
                            // positions 1 to 3 are refreshed and shown as 2 to 4.
                            notifyItemRangeChanged(position, getItemCount() - position);
                            // Disables the tapped icon until the row is rebound, so a second tap
                            // cannot remove another flag using the stale position.
                            view.setClickable(false);
                        } else {
                            Log.e("DELETE", "item cout:<" + Integer.toString(getItemCount()) + ">|postion:<" + Integer.toString(position) + ">");
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return flags.size();
    }

    public List<FlagModel> getFlags() {
        return flags;
    }

    /**
     * Replaces the list without notifying the RecyclerView; the caller has to request the refresh.
     */
    public void setFlags(List<FlagModel> flags) {
        this.flags = flags;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    class FlagInfoViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView numberView;
        AppCompatTextView nameView;
        AppCompatImageView deleteView;

        public FlagInfoViewHolder(View itemView) {
            super(itemView);

            numberView = itemView.findViewById(R.id.flag_num);
            nameView = itemView.findViewById(R.id.flag_name);
            deleteView = itemView.findViewById(R.id.flag_del);
        }
    }
}
