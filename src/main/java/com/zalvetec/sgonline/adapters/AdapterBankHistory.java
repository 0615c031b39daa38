/*
 * Renders a list of BankHistory records as cards in a RecyclerView: onCreateViewHolder inflates
 * bank_history_card, ViewHolder caches its views, and onBindViewHolder fills them from the record
 * at that position. Values judged missing by isEmpty are shown as a dash, left blank or hidden.
 * Only the row at position 0 shows the current marker. The list passed to the constructor is kept
 * by reference, not copied.
 */
package com.zalvetec.sgonline.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.api.response.BankHistory;

import java.util.List;

public class AdapterBankHistory extends RecyclerView.Adapter<AdapterBankHistory.ViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder, so it must not be null.
     */
    private final List<BankHistory> mData;
    private final LayoutInflater mInflater;

    public AdapterBankHistory(Context context, List<BankHistory> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BankHistory bh = mData.get(position);

        holder.name.setText(isEmpty(bh.getName()) ? "—" : bh.getName());
        // Only the account number is trimmed before prefixing, e.g. " 1234 " shows as "A/C 1234";
        // name and IFSC are shown untrimmed.
        holder.acc.setText(isEmpty(bh.getAccno()) ? "A/C —" : "A/C " + bh.getAccno().trim());

        // Show an em-dash instead of a blank or literal "null".
        holder.ifsc.setText(isEmpty(bh.getIfsc()) ? "—" : bh.getIfsc());

        // The whole UPI block collapses when there is no UPI id. The VISIBLE branch is needed
        // because a recycled holder may have been hidden for an earlier row.
        if (isEmpty(bh.getUpi())) {
            holder.upiBlock.setVisibility(View.GONE);
        } else {
            holder.upiBlock.setVisibility(View.VISIBLE);
            holder.upi.setText(bh.getUpi());
        }

        // Date and time fall back to an empty string rather than a dash, which still overwrites
        // any text left from an earlier row.
        holder.date.setText(isEmpty(bh.getDate()) ? "" : bh.getDate());
        holder.time.setText(isEmpty(bh.getTime()) ? "" : bh.getTime());

        // Only the first entry is marked as the current account.
        holder.current.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    /** Treats null, blank and the literal string "null" as empty. */
    private static boolean isEmpty(String value) {
        // null, "  " and "NULL" all count as empty. Because trim is not applied before
        // equalsIgnoreCase, " null " with spaces counts as non-empty.
        return value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null");
    }

    /** Shows only the last four characters of an account number. */
    private static String maskAccount(String account) {
        if (isEmpty(account)) {
            return "\u2022\u2022\u2022\u2022 ----";
        }
        String trimmed = account.trim();
        // Four or fewer characters follow the fixed prefix in full, e.g. "123"; longer values keep
        // only the last four, so "9876543210" ends in "3210".
        if (trimmed.length() <= 4) {
            return "\u2022\u2022\u2022\u2022 " + trimmed;
        }
        return "\u2022\u2022\u2022\u2022 " + trimmed.substring(trimmed.length() - 4);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.bank_history_card, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, acc, ifsc, upi, date, time, current;
        LinearLayout upiBlock;

        /**
         * Looks up each child view once per holder, so binding avoids repeated findViewById calls.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_bh_name);
            acc = itemView.findViewById(R.id.tv_bh_acc);
            ifsc = itemView.findViewById(R.id.tv_bh_ifsc);
            upi = itemView.findViewById(R.id.tv_bh_upi);
            upiBlock = itemView.findViewById(R.id.ll_bh_upi);
            date = itemView.findViewById(R.id.tv_bh_date);
            time = itemView.findViewById(R.id.tv_bh_time);
            current = itemView.findViewById(R.id.tv_bh_current);
        }
    }
}
