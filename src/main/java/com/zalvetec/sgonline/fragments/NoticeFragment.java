package com.zalvetec.sgonline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.adapters.AdptNotice;

import java.util.ArrayList;
import java.util.List;

/** Notice board: the admin's notices. */
public class NoticeFragment extends Fragment {

    // Positional rows in AdptNotice's column order.
    final List<String[]> rows = new ArrayList<>();
    AdptNotice adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notice, container, false);
        RecyclerView rv = v.findViewById(R.id.rec_notif);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter = new AdptNotice(getContext(), rows));
        return v;
    }
}
