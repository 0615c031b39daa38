package com.zalvetec.sgonline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.StmtFmt;
import com.zalvetec.sgonline.WalletBus;
import com.zalvetec.sgonline.adapters.AdapterTransactions;

import java.util.ArrayList;
import java.util.List;

/** Account statement: the wallet's transactions, one row each, with a receipt per row. */
public class TransactionsFragment extends Fragment {

    // Positional rows in AdapterTransactions' column order.
    final List<String[]> rows = new ArrayList<>();
    AdapterTransactions adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transactions, container, false);
        RecyclerView rv = v.findViewById(R.id.abgamesRecyclerTransaction);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter = new AdapterTransactions(getContext(), rows));
        return v;
    }

    static void handleWalletEvent(TransactionsFragment f, WalletBus.Event e) {
    }

    /** Highest amount first. */
    static int compareRows(TransactionsFragment f, String[] a, String[] b) {
        return Double.compare(StmtFmt.amount(b[0]), StmtFmt.amount(a[0]));
    }
}
