package com.zalvetec.sgonline.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvetec.sgonline.R;

/**
 * Bank details: the payout account and UPI ids that withdrawals are sent to, and their change
 * history.
 */
public class BankFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bank, container, false);
    }

    static void onFieldsClick(BankFragment f, EditText[] fields, View v) {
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
