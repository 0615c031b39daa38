package com.zalvetec.sgonline.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.WalletBus;

/**
 * Add money: the amount, pre-filled from the "prefill_amount" argument (quick-add chips). While a
 * payment is under way its order reference is watched on the wallet bus, so the deposit push for
 * it is taken by this screen instead of the tray.
 */
public class AddMoneyFragment extends Fragment {

    private final WalletBus.Listener bus = new WalletEventForwarder(0, this);
    // Order reference of the payment under way ("…sg<ref>"); null when none.
    String orderRef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_money, container, false);
        String prefill = getArguments() == null ? null : getArguments().getString("prefill_amount");
        if (prefill != null) ((EditText) v.findViewById(R.id.et_add_moneywallet)).setText(prefill);
        // Registered for the view's life, so a push that lands while a UPI app is in front still
        // reaches this screen.
        WalletBus.register(bus);
        return v;
    }

    @Override
    public void onDestroyView() {
        WalletBus.unregister(bus);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        watch(null);
        super.onDestroy();
    }

    /** Watches {@code ref} on the wallet bus; null stops watching. */
    void watch(String ref) {
        orderRef = ref;
        WalletBus.setWatching(ref);
    }

    /** The added deposit of the watched order ends the watch. */
    static void handleWalletEvent(AddMoneyFragment f, WalletBus.Event e) {
        if (e.isDepositAdded() && e.matchesOrder(f.orderRef)) f.watch(null);
    }

    /** Closes the dialog kept in {@code holder}. */
    static void onDialogClick(Dialog[] holder, View v) {
        if (holder[0] != null) holder[0].dismiss();
    }

    static void onDialogButtonClick(Dialog[] holder, Button button, View v) {
    }

    static void F(AddMoneyFragment f, String a, String b, View v) {
    }

    static void u(AddMoneyFragment f, String s) {
    }

    /** JavaScript bridge of the gateway payment page. */
    public static class WebAppInterface {
        static void runPendingAction(WebAppInterface w) {
        }
    }

    /** JavaScript bridge of the second gateway payment page. */
    public static class WebAppInterfacep {
        static void runPendingAction(WebAppInterfacep w) {
        }
    }
}
