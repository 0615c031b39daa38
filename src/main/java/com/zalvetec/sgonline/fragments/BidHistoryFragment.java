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
import com.zalvetec.sgonline.adapters.AdapterBidHistory;

import java.util.ArrayList;
import java.util.List;

/** Every bid of the user, one card each. */
public class BidHistoryFragment extends Fragment {

    // Positional rows in AdapterBidHistory's column order.
    final List<String[]> rows = new ArrayList<>();
    AdapterBidHistory adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bid_history, container, false);
        RecyclerView rv = v.findViewById(R.id.abgamesRecyclerHistory);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter = new AdapterBidHistory(getContext(), rows));
        return v;
    }

    /** Highest points first. */
    static int compareRows(BidHistoryFragment f, String[] a, String[] b) {
        return Double.compare(StmtFmt.amount(b[0]), StmtFmt.amount(a[0]));
    }
}
