/*
 * Lists games as display-only cards in a RecyclerView, showing a composed title, the result, the
 * open and close times and a running or closed status line. Each String[] row holds a status code
 * at index 0, the result at 1, the open time at 2, the close time at 3 and title parts at 4 to 7.
 * The play button is hidden on every bind, so these cards start no game.
 */
package com.zalvetec.sgonline.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;

import java.util.List;

public class AdptDKgGames extends RecyclerView.Adapter {
    private final List<String[]> mData;
    private final LayoutInflater mInflater;
    private final Context context;

    // data is passed into the constructor
    public AdptDKgGames(Context context, List<String[]> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context=context;
    }
    /**
     * Holds only the most recently inflated row view; each holder keeps its own references.
     */
    View view;
    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.kg_card, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        TextView textViewPlay;
        TextView textViewTime;
        TextView textViewStatus;
        TextView textViewOpenTime;
        TextView textViewCloseTime;
        CardView cardViewKg;


        public ViewHolder(View itemView) {
            super(itemView);
            textViewTitle =itemView.findViewById(R.id.title_gn);
            textViewTime =itemView.findViewById(R.id.game_result);
            textViewPlay =itemView.findViewById(R.id.playnow);
            textViewStatus = itemView.findViewById(R.id.game_status);
            textViewOpenTime =itemView.findViewById(R.id.openTime);
            textViewCloseTime =itemView.findViewById(R.id.closeTime);


            this.cardViewKg=itemView.findViewById(R.id.game_cardkg);
        }

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The framework calls this raw-typed override. Holders always come from onCreateViewHolder
        // here, so the cast is valid.
        onBindViewHolder((ViewHolder) holder, position);
    }

    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Index 5 and index 7 are joined with no separator, and index 6 comes last. For example,
        // "A", "B", "C" and "D" at indexes 4 to 7 give "A-BD-C".
        holder.textViewTitle.setText(mData.get(position)[4]+"-"+mData.get(position)[5]+mData.get(position)[7]+"-"+mData.get(position)[6]);
        holder.textViewOpenTime.setText("Open: "+mData.get(position)[2]);
        holder.textViewCloseTime.setText("Close: "+mData.get(position)[3]);
        holder.textViewTime.setText(mData.get(position)[1]);

        holder.textViewTime.setTextColor(context.getColor(R.color.black));

        // This runs on every bind, because a recycled view could otherwise keep a visible play
        // button.
        holder.textViewPlay.setVisibility(View.GONE);
        // Codes "1" and "2" both count as running, and "0" counts as closed. Any other code leaves
        // the status text and colour as the recycled view last had them, or as the layout defaults
        // on a fresh view.
        if("1".equals(mData.get(position)[0])){
            holder.textViewStatus.setText("Game is running for today");
            holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
        }else if("2".equals(mData.get(position)[0])){
            holder.textViewStatus.setText("Game is running for today");
            holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
        }else if("0".equals(mData.get(position)[0])){
            holder.textViewStatus.setText("Game is closed for today");
            holder.textViewStatus.setTextColor(context.getColor(R.color.closed));
        }



    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


}
