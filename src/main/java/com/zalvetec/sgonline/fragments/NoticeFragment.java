/*
 * Fetches the notices once per view creation, stores them newest first as positional rows, and
 * shows them in a RecyclerView with an empty line when there are none or the call failed. The
 * adapter is built over rows itself, so the response handler only changes that list and show asks
 * the adapter to redraw.
 */
package com.zalvetec.sgonline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.adapters.AdptNotice;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Notice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Notice board: the admin's notices, newest first. */
public class NoticeFragment extends Fragment {

    // Positional rows in AdptNotice's column order.
    final List<String[]> rows = new ArrayList<>();
    AdptNotice adapter;
    TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notice, container, false);
        RecyclerView rv = v.findViewById(R.id.rec_notif);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter shares this very list, which is why show needs nothing more than
        // notifyDataSetChanged.
        rv.setAdapter(adapter = new AdptNotice(getContext(), rows));
        empty = v.findViewById(R.id.empty_notice);
        UrlFile.getInstance().getMyApi().getNotices().enqueue(new Callback<List<Notice>>() {
            @Override
            public void onResponse(Call<List<Notice>> call, Response<List<Notice>> response) {
                // Ignores a response that lands after the fragment was detached, when getContext
                // would be null.
                if (!isAdded()) return;
                List<Notice> body = response.body();
                if (body == null) {
                    show(ApiError.message(getContext(), null));
                    return;
                }
                // The server sends them oldest first.
                for (Notice n : body) rows.add(0, new String[]{n.getId(), n.getMsg(), n.getDates(), n.getTimes()});
                show(null);
            }

            @Override
            public void onFailure(Call<List<Notice>> call, Throwable t) {
                // On failure rows stays as it was and the error text goes into the empty line.
                if (isAdded()) show(ApiError.message(getContext(), t));
            }
        });
        return v;
    }

    private void show(String error) {
        adapter.notifyDataSetChanged();
        // With null the empty line keeps whatever text it had before.
        if (error != null) empty.setText(error);
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
