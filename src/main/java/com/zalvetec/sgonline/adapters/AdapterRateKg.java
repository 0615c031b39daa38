/*
 * Shows rate rows as cards in a RecyclerView, each with a name and the payout for a stake of 10.
 * Each String[] row supplies the name at index 1 and a per-unit rate at index 2, and binding
 * multiplies that rate by ten.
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

public class AdapterRateKg extends RecyclerView.Adapter {
    private final List<String[]> mData;
    private final LayoutInflater mInflater;
    private final Context context;

    // data is passed into the constructor
    public AdapterRateKg(Context context, List<String[]> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context=context;
    }
    /**
     * Holds only the most recently inflated row view; each holder keeps its own reference to its
     * row.
     */
    View view;
    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.card_rate, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        TextView textViewRate;
        public ViewHolder(View itemView) {
            super(itemView);
            textViewTitle =itemView.findViewById(R.id.textViewgname);
            textViewRate =itemView.findViewById(R.id.textViewgrate);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The framework calls this raw-typed override. Every holder here comes from
        // onCreateViewHolder, so the cast to this adapter's ViewHolder holds.
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textViewTitle.setText(mData.get(position)[1]);

        holder.textViewTitle.setTextColor(context.getColor(R.color.ds_accent_text));
        // Example: a rate of "9.5" parses to 9.5, times 10 gives 95, and "%.0f" prints it with no
        // decimals, so the text reads "10 → 95". A non-numeric rate throws NumberFormatException
        // here.
        String amount = "10 " + "\u2192" +" "+String.format("%.0f",(Float.parseFloat(mData.get(position)[2])*10));
        holder.textViewRate.setText(amount);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


}
