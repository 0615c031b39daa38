/*
 * Shows bid history rows as history_card items in a RecyclerView, where each row is a String array
 * of positional fields. onBindViewHolder copies fixed indices into text views: 0, 6 and 7 with a
 * currency prefix, 1 to 5 as plain text, and the optional 10 and 11 as a won or lost banner.
 * updateData swaps in a whole new list and redraws every row.
 */
package com.zalvetec.sgonline.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;

import java.util.List;

import androidx.core.content.ContextCompat;

public class AdapterBidHistory extends RecyclerView.Adapter<AdapterBidHistory.ViewHolder> {

    /**
     * Not final because updateData replaces it. Every array needs at least eight entries (indices
     * 0 to 7), or binding throws ArrayIndexOutOfBoundsException.
     */
    private List<String[]> mData;
    private final LayoutInflater mInflater;
    View view;
    private final Context context;

    // data is passed into the constructor

    public AdapterBidHistory(Context context, List<String[]> newdata) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = newdata;
        this.context = context;
    }

    // inflates the row layout from xml when needed

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.history_card, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The array order does not follow the view order: index 5 feeds the type view and index 3
        // feeds the game time view.
        holder.textViewType.setText(mData.get(position)[5]);
        holder.textViewDate.setText(mData.get(position)[1]);
        holder.textViewTime.setText(mData.get(position)[2]);
        holder.textViewBid.setText(mData.get(position)[4]);
        // Indices 0, 6 and 7 get only a prefix, with no number formatting or rounding applied.
        holder.textViewPoint.setText("\u20B9" + mData.get(position)[0]);
        holder.textViewBefore.setText("\u20B9" + mData.get(position)[6]);
        holder.textViewAfter.setText("\u20B9" + mData.get(position)[7]);
        holder.textViewGTime.setText(mData.get(position)[3]);

        // data[10] = result ("won"/"lost"), data[11] = win amount.
        // Entries without these indices show no result.
        String data[] = mData.get(position);
        // The length checks let shorter arrays, e.g. length 8, bind with an empty result and a
        // hidden banner instead of throwing.
        String result = (data.length > 10 && data[10] != null) ? data[10] : "";
        String winAmt = (data.length > 11 && data[11] != null) ? data[11].trim() : "";

        // Matching is exact and case-sensitive, so "Won" or " won" falls through to the hidden
        // branch.
        if (result.equals("won")) {
            holder.textViewResult.setText("\uD83C\uDF89 Congratulations! You won"
                    + (winAmt.isEmpty() ? "" : " \u20B9" + winAmt));
            holder.textViewResult.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.ds_success));
            holder.textViewResult.setBackgroundResource(R.drawable.bg_result_won);
            // Each branch sets visibility explicitly because holders are reused across rows with
            // different results.
            holder.textViewResult.setVisibility(View.VISIBLE);
        } else if (result.equals("lost")) {
            holder.textViewResult.setText("Better luck next time \uD83C\uDF40");
            holder.textViewResult.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.ds_on_surface_variant));
            holder.textViewResult.setBackgroundResource(R.drawable.bg_result_lost);
            holder.textViewResult.setVisibility(View.VISIBLE);
        } else {
            holder.textViewResult.setVisibility(View.GONE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Replaces the reference without copying and redraws every row, since no per-item change
     * information is passed in.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<String[]> newdata) {
        this.mData = newdata;
        notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewType, textViewDate, textViewTime, textViewBid, textViewGTime,
                textViewPoint, textViewBefore, textViewAfter, textViewResult;

        /**
         * Child views are looked up once per holder; the ids must exist in history_card, or
         * binding fails on a null view.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            textViewGTime = itemView.findViewById(R.id.tvgametime);
            textViewType = itemView.findViewById(R.id.game_type_his);
            textViewDate = itemView.findViewById(R.id.date_his);
            textViewTime = itemView.findViewById(R.id.time2_his);
            textViewBid = itemView.findViewById(R.id.numbers_text);
            textViewPoint = itemView.findViewById(R.id.numbers_text1);
            textViewBefore = itemView.findViewById(R.id.amount_his);
            textViewAfter = itemView.findViewById(R.id.amount_his1);
            textViewResult = itemView.findViewById(R.id.bid_result);
        }
    }
}
