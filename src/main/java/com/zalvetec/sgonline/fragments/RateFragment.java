package com.zalvetec.sgonline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.adapters.AdapterRateKg;

import java.util.ArrayList;
import java.util.List;

/** Rate chart: what each bet type pays. */
public class RateFragment extends Fragment {

    // Positional rows in AdapterRateKg's column order.
    final List<String[]> rows = new ArrayList<>();
    AdapterRateKg adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rate, container, false);
        RecyclerView rv = v.findViewById(R.id.kgamesRateRecycler);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter = new AdapterRateKg(getContext(), rows));
        return v;
    }
}
