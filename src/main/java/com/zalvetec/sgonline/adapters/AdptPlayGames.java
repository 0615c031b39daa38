/*
 * Lists the bids a user has added before submitting, each a String array of number, points and
 * game code, and keeps an outside submit button's label in step with the list. Display order can
 * be flipped to newest first, so every lookup goes through dataIndex to turn an adapter position
 * into a list index. markAdded marks a tail of the list as just added, and binding gives those
 * rows a highlight, a check label and a fade-in. Deleting a row through its icon updates the list,
 * the highlight mark and the button text together.
 */
package com.zalvetec.sgonline.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;

import java.util.List;

public class AdptPlayGames extends RecyclerView.Adapter<AdptPlayGames.ViewHolder> {
    private final LayoutInflater mInflater;
    private final List<String[]> mData;
    private final Context context;
    private ItemClickListener mClickListener;
    private final Button btn_submit;
    View view;

    // Optional newest-first display with a highlight on the latest-added entries.
    private boolean newestFirst = false;
    private int latestFrom = -1;   // data index (unflipped); entries >= this are the batch
    private static final int HIGHLIGHT_BG = Color.parseColor("#FFF3C4");

    public AdptPlayGames(Context context, List<String[]> data, Button btn_submit) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context=context;
        this.btn_submit=btn_submit;
    }

    /**
     * Only sets the flag; the caller must refresh the adapter for visible rows to reorder.
     */
    public void setNewestFirst(boolean v) { this.newestFirst = v; }

    public boolean isNewestFirst() { return newestFirst; }

    /**
     * With newest first and 5 items, position 0 reads index 4 and position 4 reads index 0.
     */
    private int dataIndex(int pos) {
        return newestFirst ? (mData.size() - 1 - pos) : pos;
    }

    /** Mark that indices [fromIndex..count) were just appended (highlight them). */
    public void markAdded(int fromIndex) {
        this.latestFrom = fromIndex;
        // Full refresh so rows of the previous batch lose their highlight and the new ones gain
        // it.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int di = dataIndex(position);
        String gameCode=mData.get(di)[2];
        // The holder's position is read at click time, not the bound position, so the right row
        // goes even after others have moved.
        holder.deleteIcon.setOnClickListener(v -> removeItem(holder, v));
        // A row is new when a batch is marked and its list index is at or past the mark; -1 means
        // no batch.
        boolean isNew = latestFrom >= 0 && di >= latestFrom;
        holder.card.setCardBackgroundColor(holder.card.getContext().getColor(
                isNew ? R.color.ds_win_gold_bg : R.color.ds_surface));
        holder.textViewNumber.setText("Number : "+mData.get(di)[0]+ (isNew ? "   ✓ Added" : ""));
        // Alpha is set in both branches because holders are reused and could otherwise keep a
        // faded value.
        if (isNew) {
            holder.itemView.setAlpha(0.35f);
            holder.itemView.animate().alpha(1f).setDuration(350).start();
        } else {
            holder.itemView.setAlpha(1f);
        }
        holder.textViewPoints.setText("Point : "+mData.get(di)[1]);
        // Codes 3 to 7 show Open, 8 to 11 Close, and 21 to 23 the sangam labels; any other code
        // sets no text, and a non-numeric code throws NumberFormatException.
        if (Integer.parseInt(gameCode)==3){
            holder.textViewGame.setText("Game : Open");
        }else if (Integer.parseInt(gameCode)==4){
            holder.textViewGame.setText("Game : Open");
        }else if (Integer.parseInt(gameCode)==5){
            holder.textViewGame.setText("Game : Open");
        }else if (Integer.parseInt(gameCode)==6) {
            holder.textViewGame.setText("Game : Open");
        }else if (Integer.parseInt(gameCode)==7) {
            holder.textViewGame.setText("Game : Open");
        }else if (Integer.parseInt(gameCode)==8) {
            holder.textViewGame.setText("Game : Close");
        }else if (Integer.parseInt(gameCode)==9) {
            holder.textViewGame.setText("Game : Close");
        }else if (Integer.parseInt(gameCode)==10) {
            holder.textViewGame.setText("Game : Close");
        }else if (Integer.parseInt(gameCode)==11) {
            holder.textViewGame.setText("Game : Close");
        }else if (Integer.parseInt(gameCode)==21) {
            holder.textViewGame.setText("Game : Half Sangam A");
        }else if (Integer.parseInt(gameCode)==22) {
            holder.textViewGame.setText("Game : Half Sangam B");
        }else if (Integer.parseInt(gameCode)==23) {
            holder.textViewGame.setText("Game : Full Sangam");
        }
    }

    private void removeItem(ViewHolder holder,View v) {
        // NO_POSITION means the row is already being removed or not laid out, so the tap is
        // ignored.
        int adapterPos = holder.getAdapterPosition();
        if(adapterPos == RecyclerView.NO_POSITION)
            return;
        int dataPos = dataIndex(adapterPos);
        mData.remove(dataPos);
        // keep the "added" highlight anchored to the same entry after removal
        if (latestFrom > dataPos) latestFrom--;
        // Example: mark 4 with five items, delete index 4; the mark stays 4, the size drops to 4,
        // so the mark is cleared.
        if (latestFrom >= mData.size()) latestFrom = -1;
        String bidCount = String.valueOf(mData.size());
        int totalPoints = 0;
        // Totals are recomputed from scratch; points 10 and 20 left give "SUBMIT (bids : 2, amt :
        // 30)". A non-numeric point value throws here.
        for (int i = 0; i < mData.size(); i++) {
            totalPoints += Integer.parseInt(mData.get(i)[1]);
        }
        if (mData.size()==0){
            btn_submit.setText("SUBMIT");
        }else {
            btn_submit.setText("SUBMIT (bids : "+bidCount+", amt : "+totalPoints+")");
        }
        // Removal is reported at the adapter position the view shows, not at the list index.
        notifyItemRemoved(adapterPos);
        notifyItemRangeChanged(adapterPos, mData.size());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        TextView textViewPoints;
        TextView textViewNumber;
        TextView textViewGame;
        ImageView deleteIcon;
        public ViewHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView;
            textViewNumber = itemView.findViewById(R.id.option_number);
            textViewPoints = itemView.findViewById(R.id.option_points);
            textViewGame = itemView.findViewById(R.id.option_types);
            deleteIcon  = itemView.findViewById(R.id.delete_data);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the adapter position; getItem applies dataIndex to reach the data.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.addedgame, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Returns the bid number (element 0) for an adapter position, following the newest-first
     * order.
     */
    public String getItem(int position) {
        return mData.get(dataIndex(position))[0];
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
