/*
 * Fetches the wallet passbook for a 90-day window, converts each entry into a positional row and
 * shows the rows in a RecyclerView, with an empty view when there are none. load runs on view
 * creation and again whenever a wallet event reaches handleWalletEvent through the WalletBus
 * listener. That listener is registered with the view and unregistered in onDestroyView. Each
 * successful load replaces rows entirely, and the adapter is handed that same list.
 */
package com.zalvetec.sgonline.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Passbook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Account statement: the wallet's last 90 days from the passbook, by day, one row per transaction
 * (the rows of one withdrawal share its reference and merge), with a receipt per row.
 */
public class TransactionsFragment extends Fragment {

    // Positional rows in AdapterTransactions' column order.
    final List<String[]> rows = new ArrayList<>();
    AdapterTransactions adapter;
    View empty;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so wallet events are only
     * taken while a view exists.
     */
    private final WalletBus.Listener bus = new WalletEventForwarder(1, this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transactions, container, false);
        RecyclerView rv = v.findViewById(R.id.abgamesRecyclerTransaction);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter = new AdapterTransactions(getContext(), rows));
        empty = v.findViewById(R.id.empty_txn);
        WalletBus.register(bus);
        load();
        return v;
    }

    @Override
    public void onDestroyView() {
        WalletBus.unregister(bus);
        super.onDestroyView();
    }

    void load() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Locale.US keeps the digits and separators fixed whatever the phone's language is.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar from = Calendar.getInstance();
        // Today plus the 89 days before it makes 90 days, both ends included.
        from.add(Calendar.DAY_OF_YEAR, -89);
        UrlFile.getInstance().getMyApi().userPassbook(sp.getString("umob", ""), sp.getString("usessid", ""),
                f.format(from.getTime()), f.format(Calendar.getInstance().getTime()), "all", "0", "100")
                .enqueue(new Callback<Passbook>() {
                    @Override
                    public void onResponse(Call<Passbook> call, Response<Passbook> response) {
                        Passbook p = response.body();
                        // A missing body, a false status or a detached fragment leaves the current
                        // rows untouched.
                        if (!isAdded() || p == null || !p.status) return;
                        rows.clear();
                        // Oldest first, as the adapter's day sort expects.
                        if (p.rows != null) for (Passbook.Row r : p.rows) rows.add(0, columns(r));
                        adapter.updateData(rows, true);
                        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure(Call<Passbook> call, Throwable t) {
                    }
                });
    }

    /**
     * A passbook row as amount, balance before, balance after (with a Pending / Declined state),
     * date, time, reference, type, notes, details, charges and group (the reference).
     */
    static String[] columns(Passbook.Row r) {
        String at = r.at == null ? "" : r.at.trim();
        // Splits at the first space: "D T" gives date D and time T; text with no space becomes the
        // whole date with an empty time.
        int sp = at.indexOf(' ');
        // Any other tone adds nothing to the after-balance.
        String state = "pending".equals(r.tone) ? " (Pending)" : "fail".equals(r.tone) ? " (Declined)" : "";
        // kind is checked before dir, so a withdrawal is typed "withdraw" whatever its direction;
        // with none of these values the type is empty.
        String type = "withdrawals".equals(r.kind) ? "withdraw" : "in".equals(r.dir) ? "credit" : "out".equals(r.dir) ? "debit" : "";
        // r.id fills both the reference column and the final group column.
        return new String[]{num(r.amount), num(r.before), num(r.after) + state, sp > 0 ? at.substring(0, sp) : at,
                sp > 0 ? at.substring(sp + 1) : "", r.id, type, r.title, r.sub, r.charge > 0 ? num(r.charge) : "", r.id};
    }

    private static String num(double v) {
        // Always two decimals with a dot: 12.5 becomes "12.50" and 3 becomes "3.00".
        return String.format(Locale.US, "%.2f", v);
    }

    /** A wallet push reloads the statement. */
    static void handleWalletEvent(TransactionsFragment f, WalletBus.Event e) {
        // Events can arrive while the fragment has no view; load needs the context and the views,
        // so it runs only when both exist.
        if (f.isAdded() && f.getView() != null) f.load();
    }

    /** Highest amount first. */
    static int compareRows(TransactionsFragment f, String[] a, String[] b) {
        // The arguments are swapped for descending order: amounts 50 and 200 put 200 first.
        return Double.compare(StmtFmt.amount(b[0]), StmtFmt.amount(a[0]));
    }
}
