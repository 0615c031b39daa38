/*
 * Fetches the bid history for the mobile number and session id kept in default preferences, turns
 * each record into a positional string row, sorts the rows newest first and shows those matching
 * the search box in a RecyclerView, with a count and an empty line. load fills rows from the
 * network once per view creation. show rebuilds the visible list from rows after each response and
 * on every keystroke, so rows is the single store both paths share. Rows built during a load stop
 * at the first record whose status is "false".
 */
package com.zalvetec.sgonline.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.adapters.AdapterBidHistory;
import com.zalvetec.sgonline.adapters.AdapterMyBets;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.BidHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Every bid of the user, one card each, newest first; the search box filters by game, type, number or date. */
public class BidHistoryFragment extends Fragment {

    // Positional rows in AdapterBidHistory's column order.
    final List<String[]> rows = new ArrayList<>();
    AdapterBidHistory adapter;
    EditText search;
    TextView count, empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bid_history, container, false);
        RecyclerView rv = v.findViewById(R.id.abgamesRecyclerHistory);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty and only ever receives filtered copies from show; rows itself
        // is never handed to it.
        rv.setAdapter(adapter = new AdapterBidHistory(getContext(), new ArrayList<>()));
        search = v.findViewById(R.id.search_history);
        count = v.findViewById(R.id.tv_bh_count);
        empty = v.findViewById(R.id.empty_history);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Refilters on each edit. Passing null leaves the empty line's current text alone, so
            // a load error stays visible while the user types.
            public void afterTextChanged(Editable s) { show(null); }
        });
        load();
        return v;
    }

    void load() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(requireContext());
        UrlFile.getInstance().getMyApi().getBidHis(p.getString("umob", ""), p.getString("usessid", ""))
                .enqueue(new Callback<List<BidHistory>>() {
                    @Override
                    public void onResponse(Call<List<BidHistory>> call, Response<List<BidHistory>> response) {
                        // The call can finish after the fragment was detached; without this check
                        // getContext would be null and the views would be stale.
                        if (!isAdded()) return;
                        List<BidHistory> body = response.body();
                        if (body == null) {
                            show(ApiError.message(getContext(), null));
                            return;
                        }
                        // Cleared only once a body has arrived, so a failed reload keeps the
                        // previous rows.
                        rows.clear();
                        String error = null;
                        for (BidHistory b : body) {
                            // A "false" row ends the list; its message is the error unless it says "no records".
                            if ("false".equals(b.getStatus())) {
                                String m = b.getMessage();
                                // For example a message of "No records found" lowercases to
                                // contain "no records" and leaves error null, so the empty line
                                // keeps its own text; any other non-null message is shown. Records
                                // after this one are never read.
                                if (m != null && !m.toLowerCase(Locale.ROOT).contains("no records")) error = m;
                                break;
                            }
                            // Columns 8 and 9 stay blank to keep the adapter's positions; the
                            // search reads columns 1, 3, 4 and 5.
                            rows.add(new String[]{b.getAmount(), b.getDates(), b.getGtime(), b.getGmid(), b.getGmselect(),
                                    b.getGtype(), b.getBefore(), b.getAfter(), "", "", b.getResult(), b.getWinamt()});
                        }
                        // Sorting happens once here, before show, so every filtered list keeps
                        // this order.
                        Collections.sort(rows, new FragmentSortComparator(0, BidHistoryFragment.this));
                        show(error);
                    }

                    @Override
                    public void onFailure(Call<List<BidHistory>> call, Throwable t) {
                        if (isAdded()) show(ApiError.message(getContext(), t));
                    }
                });
    }

    /** The rows matching the search, their count, and the empty line (the error when there is one). */
    void show(String error) {
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<String[]> out = new ArrayList<>();
        for (String[] r : rows) {
            // An empty query matches every row, since any string contains the empty string.
            // Columns 3, 5, 4 and 1 are joined with spaces, so a query that spans two neighbouring
            // columns can also match.
            if ((r[3] + " " + r[5] + " " + r[4] + " " + r[1]).toLowerCase(Locale.ROOT).contains(q)) out.add(r);
        }
        adapter.updateData(out);
        // A count of 1 gives "1 bid"; 0 and every other count take the plural.
        count.setText(out.size() + (out.size() == 1 ? " bid" : " bids"));
        if (error != null) empty.setText(error);
        // Shown only when nothing matches, whether from no data, an error or a search that is too
        // narrow.
        empty.setVisibility(out.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Newest first, by the bid's date and time. */
    static int compareRows(BidHistoryFragment f, String[] a, String[] b) {
        // b is read before a, which reverses the order: if a was placed at 10:00 and b at 11:00,
        // the result is positive, so b sorts first.
        return Long.compare(at(b), at(a));
    }

    private static long at(String[] r) {
        Date d = AdapterMyBets.parseAt(r[1], r[2]);
        // A date that does not parse counts as 0, so such rows sink to the end under newest-first
        // order.
        return d == null ? 0 : d.getTime();
    }
}
