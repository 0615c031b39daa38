/*
 * Feeds a RecyclerView with notice cards, one for each String array in the supplied list, each
 * inflated from the notice_card layout. Every card shows a fixed title, element 1 as the message,
 * and elements 2 and 3 joined by a middle dot as the time line.
 */
package com.zalvetec.sgonline.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;

import java.util.List;

public class AdptNotice extends RecyclerView.Adapter<AdptNotice.ViewHolder> {
    private final LayoutInflater mInflater;
    private final List<String[]> mData;
    View view;
    /**
     * Keeps a reference to the caller's list, so later changes to it appear only after the caller
     * notifies the adapter.
     */
    public AdptNotice(Context context, List<String[]> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }
    @Override
    public AdptNotice.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.notice_card, parent, false);
        return new AdptNotice.ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(AdptNotice.ViewHolder holder, int position) {
        holder.textViewTitle.setText("Acme Lotto");
        // Each array needs at least four elements, since index 3 is read on the next line.
        holder.textViewMsg.setText(mData.get(position)[1]);
        holder.textViewTime.setText(mData.get(position)[2]+"  ·  "+mData.get(position)[3]);
    }
    @Override
    public int getItemCount() {
        return mData.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle,textViewTime,textViewMsg;
        public ViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.option_points1);
            textViewTime = itemView.findViewById(R.id.option_types1);
            textViewMsg = itemView.findViewById(R.id.option_number1);
        }
    }
}
