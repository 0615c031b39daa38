/*
 * Edits the payout bank details and lists their saved versions. On creation the form is filled
 * from shared preferences and the history is fetched into a list the adapter shares. Save goes
 * through local checks, a request for a code to the mobile, then a dialog whose Verify sends the
 * values with that code; only a reply with status "true" writes them to the preferences and
 * reloads the history.
 */
package com.zalvetec.sgonline.fragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ResultDialog;
import com.zalvetec.sgonline.adapters.AdapterBankHistory;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;
import com.zalvetec.sgonline.api.response.BankHistory;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bank details: the payout account and UPI ids that withdrawals are sent to, and their change
 * history. A save is confirmed with a code sent to the mobile; the details then go to the server
 * and into the prefs Withdraw reads.
 */
public class BankFragment extends Fragment {

    // The form's fields and the prefs key each is kept under.
    static final int[] FIELDS = {R.id.editText_ahna, R.id.editText_account_no, R.id.editText_ifsc, R.id.ifscBank,
            R.id.editText_gpay, R.id.editText_ppay, R.id.editText_paytm, R.id.editText_bhim};
    /**
     * Paired with FIELDS by index, so both must keep one order: 0 name, 1 account, 2 IFSC, 3 bank,
     * 4 onward UPI ids, positions that values, onFieldsClick and save hard-code.
     */
    static final String[] KEYS = {"ahn", "accno", "ifsc", "bank", "gpay", "ppay", "paytm", "bhim"};

    /**
     * The adapter holds this same instance, so loadHistory refills it in place.
     */
    final List<BankHistory> history = new ArrayList<>();
    AdapterBankHistory adapter;
    View empty;
    SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bank, container, false);
        settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
        EditText[] fields = new EditText[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = v.findViewById(FIELDS[i]);
            fields[i].setText(settings.getString(KEYS[i], ""));
        }
        v.findViewById(R.id.button_save_ac).setOnClickListener(new ArgsClickListener(2, this, fields));
        empty = v.findViewById(R.id.empty_bh);
        RecyclerView rv = v.findViewById(R.id.bank_history_recycler);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter = new AdapterBankHistory(getContext(), history));
        loadHistory();
        return v;
    }

    private String mob() {
        return settings.getString("umob", "");
    }

    private String sess() {
        return settings.getString("usessid", "");
    }

    /** The saved details, newest (the current one) first. */
    void loadHistory() {
        // A failed call does nothing, leaving the list and the empty view as they were.
        UrlFile.getInstance().getMyApi().getBank(mob(), sess()).enqueue(new Callback<List<BankHistory>>() {
            @Override
            public void onResponse(Call<List<BankHistory>> call, Response<List<BankHistory>> response) {
                // The reply may arrive after the fragment left its activity; then, or with no
                // body, nothing changes.
                if (!isAdded() || response.body() == null) return;
                history.clear();
                history.addAll(response.body());
                adapter.notifyDataSetChanged();
                empty.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<List<BankHistory>> call, Throwable t) {
            }
        });
    }

    /**
     * Returns the trimmed texts in FIELDS order; index 2 must exist, as it is uppercased.
     */
    private static String[] values(EditText[] fields) {
        String[] s = new String[fields.length];
        for (int i = 0; i < s.length; i++) s[i] = fields[i].getText().toString().trim();
        // Uppercasing before the check and the save lets "abcd0xyz123" pass as "ABCD0XYZ123"; the
        // root locale keeps the mapping independent of the device language.
        s[2] = s[2].toUpperCase(java.util.Locale.ROOT);
        return s;
    }

    /** Save: the first field that fails its check says why; else a code is sent to the mobile. */
    static void onFieldsClick(BankFragment f, EditText[] fields, View v) {
        String[] s = values(fields);
        // The first failing check in form order wins: empty name 0, account not 9 to 18 digits 1,
        // IFSC not four letters, a zero and six letters or digits 2, else -1; account "12345"
        // gives 1 whatever the IFSC. The bank field is never checked.
        int bad = s[0].isEmpty() ? 0 : !s[1].matches("\\d{9,18}") ? 1 : !s[2].matches("[A-Z]{4}0[A-Z0-9]{6}") ? 2 : -1;
        // UPI ids are optional; one given must read name@handle.
        for (int i = 4; bad < 0 && i < s.length; i++) if (!s[i].isEmpty() && !s[i].matches("[\\w.\\-]+@[A-Za-z]+")) bad = i;
        // Any index from 4 up shares the UPI message; "pay@bank1" fails there, since the handle
        // after @ allows letters only.
        if (bad >= 0) {
            fields[bad].requestFocus();
            fields[bad].setError(f.getString(bad == 0 ? R.string.bank_err_name : bad == 1 ? R.string.bank_err_acc
                    : bad == 2 ? R.string.bank_err_ifsc : R.string.bank_err_upi));
            return;
        }
        // Only the mobile is sent now; the checked values in s are captured, so later edits to the
        // form are not what gets saved.
        UrlFile.getInstance().getMyApi().createKey(f.mob()).enqueue(new Callback<AddMoney>() {
            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                AddMoney a = response.body();
                if (!f.isAdded()) return;
                // Any status but "true", or no body, shows the error dialog with the server's
                // message, possibly null.
                if (a != null && "true".equals(a.getStatus())) f.askCode(s);
                else ResultDialog.error(f.getActivity(), f.getString(R.string.bank_not_saved_title), a == null ? null : a.getMessage());
            }

            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                if (f.isAdded()) ResultDialog.error(f.getActivity(), f.getString(R.string.bank_not_saved_title), ApiError.message(f.getContext(), t));
            }
        });
    }

    /** The code dialog; Verify saves the details with the code. */
    void askCode(String[] s) {
        View v = getLayoutInflater().inflate(R.layout.dialog_bank_otp, null, false);
        ((TextView) v.findViewById(R.id.tv_otp_sub)).setText(getString(R.string.bank_otp_sent_to, mob()));
        // Not cancelable: it closes only through its cancel button or an accepted save.
        Dialog d = new AlertDialog.Builder(requireContext()).setView(v).setCancelable(false).create();
        v.findViewById(R.id.btn_otp_cancel).setOnClickListener(new ObjectClickListener(2, d));
        // Each Verify tap resends the same values with the code now typed, so a wrong code can be
        // retried.
        v.findViewById(R.id.btn_otp_verify).setOnClickListener(x -> save(s, v, d));
        d.show();
    }

    void save(String[] s, View dialog, Dialog d) {
        // Only trimmed; an empty code still goes to the server.
        String code = ((EditText) dialog.findViewById(R.id.otp_input)).getText().toString().trim();
        TextView error = dialog.findViewById(R.id.otp_error);
        StringBuilder upi = new StringBuilder();
        // Joins the non-empty UPI ids in field order with ", ": ids in only the first and third
        // UPI fields give "a@bank, b@bank".
        for (int i = 4; i < s.length; i++) if (!s[i].isEmpty()) upi.append(upi.length() > 0 ? ", " : "").append(s[i]);
        UrlFile.getInstance().getMyApi().saveBank(mob(), sess(), s[0], s[1], s[2], s[3], upi.toString(), code)
                .enqueue(new Callback<AddMoney>() {
                    @Override
                    public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                        AddMoney a = response.body();
                        if (!isAdded()) return;
                        // The error shows inside the still-open dialog; a null message falls back
                        // to a fixed text.
                        if (a == null || !"true".equals(a.getStatus())) {
                            error.setText(a == null || a.getMessage() == null ? getString(R.string.bank_otp_failed) : a.getMessage());
                            return;
                        }
                        d.dismiss();
                        SharedPreferences.Editor e = settings.edit();
                        // Every key is written, so a UPI field cleared in the form also clears its
                        // stored value.
                        for (int i = 0; i < KEYS.length; i++) e.putString(KEYS[i], s[i]);
                        e.apply();
                        ResultDialog.ok(getActivity(), getString(R.string.bank_saved_title), getString(R.string.bank_saved_body));
                        loadHistory();
                    }

                    @Override
                    public void onFailure(Call<AddMoney> call, Throwable t) {
                        if (isAdded()) error.setText(ApiError.message(getContext(), t));
                    }
                });
    }

    static void onTextClick(BankFragment f, TextView text, View v) {
    }

    /** Closes the dialog. */
    static void onDialogClick(Dialog d, View v) {
        d.dismiss();
    }

    public static void onRowClick(BankFragment f, int position, View v) {
    }

    static void updateButton(Button b) {
    }

    static void handleResult(BankFragment f, request.Result result) {
    }

    static void handleError(BankFragment f, String message) {
    }
}
