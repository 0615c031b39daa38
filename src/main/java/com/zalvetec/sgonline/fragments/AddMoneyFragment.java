package com.zalvetec.sgonline.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ResultDialog;
import com.zalvetec.sgonline.StmtFmt;
import com.zalvetec.sgonline.WalletBus;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.UserLogin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Add money: the amount, pre-filled from the "prefill_amount" argument (quick-add chips), then a
 * UPI app from the payment sheet. The payment happens in that app; back here the server is asked
 * whether the order was paid. While a payment is under way its order reference is watched on the
 * wallet bus, so the deposit push for it is taken by this screen instead of the tray.
 */
public class AddMoneyFragment extends Fragment {

    private final WalletBus.Listener bus = new WalletEventForwarder(0, this);
    // Order reference of the payment under way ("<mobile>sg<time>"); null when none.
    String orderRef;
    String amount;
    EditText amountField;
    View pending;
    Dialog sheet;
    // The UPI app's own answer is not trusted: coming back from it, the server is asked.
    final ActivityResultLauncher<Intent> upiApp = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            r -> { if (orderRef != null) new SwitchRunnable(this, orderRef, 0).run(); });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_money, container, false);
        amountField = v.findViewById(R.id.et_add_moneywallet);
        pending = v.findViewById(R.id.pending_deposit);
        String prefill = getArguments() == null ? null : getArguments().getString("prefill_amount");
        if (prefill != null) amountField.setText(prefill);
        v.findViewById(R.id.btn_proceed_pay).setOnClickListener(x -> chooseApp());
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

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(requireContext());
    }

    /** A UPI payment of the amount to the app's UPI id (prefs "upi"), with the order as reference. */
    Intent upiIntent(String ref) {
        return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("upi").authority("pay")
                .appendQueryParameter("pa", prefs().getString("upi", ""))
                .appendQueryParameter("pn", getString(R.string.app_name)).appendQueryParameter("tr", ref)
                .appendQueryParameter("am", amount).appendQueryParameter("cu", "INR").build());
    }

    /** The payment sheet: one row per UPI app on the phone. */
    void chooseApp() {
        amount = amountField.getText().toString().trim();
        if (StmtFmt.amount(amount) <= 0) {
            amountField.setError(getString(R.string.enter_amount));
            return;
        }
        View v = getLayoutInflater().inflate(R.layout.sheet_payment_methods, null, false);
        ((TextView) v.findViewById(R.id.pm_amount)).setText(getString(R.string.pm_adding_to_wallet, StmtFmt.inr(amount)));
        LinearLayout apps = v.findViewById(R.id.pm_groups);
        PackageManager pm = requireContext().getPackageManager();
        for (ResolveInfo app : pm.queryIntentActivities(upiIntent(""), 0)) {
            View row = getLayoutInflater().inflate(R.layout.row_payment_method, apps, false);
            ((ImageView) row.findViewById(R.id.pmr_logo)).setImageDrawable(app.loadIcon(pm));
            String label = app.loadLabel(pm).toString();
            ((TextView) row.findViewById(R.id.pmr_name)).setText(label);
            row.setOnClickListener(new SwitchClickListener(this, app.activityInfo.packageName, label, 0));
            apps.addView(row);
        }
        v.findViewById(R.id.pm_empty).setVisibility(apps.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        sheet = new BottomSheetDialog(requireContext());
        v.findViewById(R.id.pm_cancel).setOnClickListener(new ObjectClickListener(1, new Dialog[]{sheet}));
        sheet.setContentView(v);
        sheet.show();
    }

    /** The added deposit of the watched order ends the watch. */
    static void handleWalletEvent(AddMoneyFragment f, WalletBus.Event e) {
        if (e.isDepositAdded() && e.matchesOrder(f.orderRef) && f.isAdded()) f.added(e.balance);
    }

    /** The deposit reached the wallet: the watch ends and the new balance shows. */
    void added(String balance) {
        watch(null);
        pending.setVisibility(View.GONE);
        if (!balance.isEmpty()) prefs().edit().putString("wallet", balance).apply();
        amountField.getText().clear();
        ResultDialog.success(getActivity()).title(getString(R.string.pay_added_title))
                .message(getString(R.string.pay_added_body))
                .detail(getString(R.string.pay_added_amount), StmtFmt.inr(amount))
                .detail(getString(R.string.pay_new_balance), GamesFragment.rupees(prefs().getString("wallet", "0")))
                .emphasis().show();
    }

    /** Closes the dialog kept in {@code holder}. */
    static void onDialogClick(Dialog[] holder, View v) {
        if (holder[0] != null) holder[0].dismiss();
    }

    static void onDialogButtonClick(Dialog[] holder, Button button, View v) {
    }

    /** A UPI app from the sheet: a new order is watched and the app opened to pay it. */
    static void onAppClick(AddMoneyFragment f, String pkg, String label, View v) {
        f.sheet.dismiss();
        f.watch(f.prefs().getString("umob", "") + "sg" + System.currentTimeMillis());
        ((TextView) f.pending.findViewById(R.id.pending_deposit_body)).setText(f.getString(R.string.pay_checking_body, label));
        f.upiApp.launch(f.upiIntent(f.orderRef).setPackage(pkg));
    }

    /** Back from the UPI app: asks the server whether order {@code ref} was paid. */
    static void checkOrder(AddMoneyFragment f, String ref) {
        if (!f.isAdded()) return;
        f.pending.setVisibility(View.VISIBLE);
        SharedPreferences sp = f.prefs();
        UrlFile.getInstance().getMyApi().addMoney(sp.getString("umob", ""), sp.getString("usessid", ""), f.amount, ref)
                .enqueue(new Callback<UserLogin>() {
                    @Override
                    public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                        UserLogin u = response.body();
                        // A push may have settled the order meanwhile.
                        if (!f.isAdded() || !ref.equals(f.orderRef)) return;
                        if (u != null && "true".equals(u.getStatus())) {
                            f.added(u.getWallet() == null ? "" : u.getWallet());
                            // The header and open lists hear of it as they would of the push.
                            WalletBus.dispatch(new WalletBus.Event("deposit", ref, "added", f.amount, u.getWallet()));
                            return;
                        }
                        f.watch(null);
                        f.pending.setVisibility(View.GONE);
                        ResultDialog.failed(f.getActivity()).title(f.getString(R.string.pay_failed_title))
                                .message(u == null || u.getMessage() == null ? f.getString(R.string.pay_failed_body) : u.getMessage())
                                .show();
                    }

                    @Override
                    public void onFailure(Call<UserLogin> call, Throwable t) {
                        if (!f.isAdded()) return;
                        // The order stays watched: its push may still come.
                        f.pending.setVisibility(View.GONE);
                        ResultDialog.info(f.getActivity(), f.getString(R.string.pay_unconfirmed_title),
                                f.getString(R.string.pay_unconfirmed_body));
                    }
                });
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
