/*
 * Shows flag models in a RecyclerView with one DetailFlagView per row. Each view is built in code
 * rather than inflated from a layout. It receives the mark-action listener the adapter holds at
 * the moment the view is created, and on bind it is filled with its position and its flag.
 */
package com.ixritix.voicerecorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ixritix.voicerecorder.model.FlagModel;
import com.ixritix.voicerecorder.view.DetailFlagView;

import java.util.List;

public class DetailFlagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private List<FlagModel> flags;

    private DetailFlagView.MarkActionListener listener;

    public DetailFlagAdapter(Context context, List<FlagModel> flags) {
        this.context = context;
        this.flags = flags;
    }

    /**
     * Only views created after this call receive the listener, because it is handed over in
     * onCreateViewHolder. Rows that already exist keep the listener they were built with, so set
     * it before the list is attached.
     */
    public void setListener(DetailFlagView.MarkActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        DetailFlagView flagView = new DetailFlagView(context);

        flagView.setListener(listener);

        return new DetailFlagViewHolder(flagView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Returns without binding, rather than throwing, when there is no list, when the holder is
        // another type, or when the position falls outside the list.
        if (flags == null || holder == null || !(holder instanceof DetailFlagViewHolder)
                || position < 0 || position >= flags.size())
            return;

        DetailFlagViewHolder viewHolder = (DetailFlagViewHolder) holder;

        FlagModel flagModel = flags.get(position);

        viewHolder.view.setData(position, flagModel);
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty list.
        return flags != null ? flags.size() : 0;
    }

    class DetailFlagViewHolder extends RecyclerView.ViewHolder {

        DetailFlagView view;

        public DetailFlagViewHolder(DetailFlagView itemView) {
            super(itemView);
            this.view = itemView;
        }
    }
}
