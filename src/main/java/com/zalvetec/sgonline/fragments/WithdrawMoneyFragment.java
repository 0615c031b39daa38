/*
 * Builds the withdraw-money screen. onCreateView reads the saved holder, bank, UPI and session
 * values from default shared preferences, shows them with the cached balance, and starts network
 * calls that refresh the balance, load the minimum withdrawal, check whether withdrawals are open
 * and fetch the notice text. Submitting validates the amount and saved details, then fetches the
 * live wallet again. It then shows a confirmation popup with the remaining balance, and only the
 * popup's Confirm button sends the request. All calls share one loading dialog, and withdrawClosed
 * lets the window check keep the later notice dialog from opening.
 */
package com.zalvetec.sgonline.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.Haptics;
import com.zalvetec.sgonline.LoadingDialog;
import com.zalvetec.sgonline.Login;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ResultDialog;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.AddMoney;
import com.zalvetec.sgonline.api.response.AppText;
import com.zalvetec.sgonline.api.response.UserLogin;
import com.zalvetec.sgonline.api.response.WithLimit;
import com.zalvetec.sgonline.api.response.Withdraw;

import java.text.NumberFormat;
import java.util.Locale;

public class WithdrawMoneyFragment extends Fragment {

    View view;
    /**
     * Payout values loaded from preferences in onCreateView, each defaulting to empty. upi becomes
     * a prefixed handle built from the first non-empty of gpay, ppay, paytm and bhim, and stays
     * null when none is saved.
     */
    String name, gpay, ppay, paytm, bhim, accno, ifsc, upi;
    String mob, amount, usessid;
    EditText editTextAmount;
    Button buttonReq;
    /**
     * One loading dialog shared by getWithLimit, checkMoneyTime, onSubmitClick and sendReq. Any of
     * their callbacks may dismiss it, whichever call showed it.
     */
    ProgressDialog progress;
    SharedPreferences settings;
    TextView textViewNote;
    /**
     * minWithdraw is filled by getWithLimit and stays empty until that reply arrives, which
     * safeInt reads as 0. wallet holds the live balance fetched on each submit.
     */
    String minWithdraw = "", wallet = "";
    /** Set when the withdraw window is closed / blocked — so a late
     * app-text fetch can't pop its notice over the "blocked" dialog. */
    private boolean withdrawClosed = false;

    public WithdrawMoneyFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_withdraw_money, container, false);
        // Created before the network calls below, because getWithLimit and checkMoneyTime show it
        // as soon as they start.
        progress = new LoadingDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        textViewNote = view.findViewById(R.id.tvNoteWith);
        // Every value read here defaults to empty, and onSubmitClick treats empty as not saved
        // (bank details) or logged out (mobile, session id).
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        name = settings.getString("ahn", "");
        mob = settings.getString("umob", "");
        accno = settings.getString("accno", "");
        ifsc = settings.getString("ifsc", "");
        gpay = settings.getString("gpay", "");
        ppay = settings.getString("ppay", "");
        paytm = settings.getString("paytm", "");
        bhim = settings.getString("bhim", "");
        usessid = settings.getString("usessid", "");

        hideKeyboard(getActivity());
        // The reply arrives later, so a submit made before it lands compares the amount against an
        // empty limit, which counts as 0.
        getWithLimit();      //minimum withdraw
        editTextAmount = view.findViewById(R.id.et_add_moneywallet);
        buttonReq = view.findViewById(R.id.btn_withdrawMoney);



        // The two-letter prefix tags which app the handle belongs to, and earlier checks win. For
        // example, with both gpay and paytm saved, upi becomes "gp:" plus the gpay value.
        if (!gpay.isEmpty()) {
            upi = "gp:" + gpay;
        } else if (!ppay.isEmpty()) {
            upi = "pp:" + ppay;
        } else if (!paytm.isEmpty()) {
            upi = "pt:" + paytm;
        } else if (!bhim.isEmpty()) {
            upi = "up:" + bhim;
        }

        // ── Payment-methods card (Withdraw) ─────────────────────────────────
        TextView tvWdBalance = view.findViewById(R.id.tv_wd_balance);
        TextView tvWdName    = view.findViewById(R.id.tv_wd_name);
        TextView tvWdAcc     = view.findViewById(R.id.tv_wd_acc);
        TextView tvWdUpi     = view.findViewById(R.id.tv_wd_upi);

        // Show the locally-known balance straight away (formatted), then refresh
        // it live in the background so this card never shows a stale number.
        paintBalance(tvWdBalance, settings.getString("wallet", "0"));
        refreshBalance(tvWdBalance);

        tvWdName.setText(name.isEmpty() ? "Not added" : name);
        String bankName = settings.getString("bank", "");
        // The bank name, when saved, goes on a second line under the trimmed account number.
        if (accno.isEmpty()) {
            tvWdAcc.setText("Not added");
        } else {
            tvWdAcc.setText(bankName.isEmpty() ? accno.trim() : accno.trim() + "\n" + bankName);
        }
        // Uses the same priority order as upi above, so the card shows the handle that will be
        // sent with the request.
        if (!gpay.isEmpty())      tvWdUpi.setText("GPay · " + gpay);
        else if (!ppay.isEmpty()) tvWdUpi.setText("PhonePe · " + ppay);
        else if (!paytm.isEmpty())tvWdUpi.setText("Paytm · " + paytm);
        else if (!bhim.isEmpty()) tvWdUpi.setText("UPI · " + bhim);
        else                      tvWdUpi.setText("Not added");

        // Must run after buttonReq, editTextAmount and textViewNote are assigned, because its
        // blocked branch hides the first two and restyles the note.
        checkMoneyTime();
        /* App-managed withdraw guideline dialog, shown on open. */
        showWithdrawNotice();

        // The click only validates the input and checks the balance; nothing is sent until the
        // popup's Confirm button is tapped.
        buttonReq.setOnClickListener(view -> onSubmitClick(view));

        return view;
    }

    /** "A/c ••1234 · Bank Name" for the confirm sheet, falling back gracefully. */
    private String beneficiaryLine() {
        StringBuilder sb = new StringBuilder();
        if (!accno.isEmpty()) {
            String a = accno.trim();
            // Keeps only the last four characters, e.g. "123456789" becomes "A/c ••6789". A number
            // of four or fewer characters is shown whole.
            sb.append("A/c ••").append(a.length() > 4 ? a.substring(a.length() - 4) : a);
        }
        String bank = settings.getString("bank", "");
        if (!bank.isEmpty()) {
            sb.append(sb.length() > 0 ? " · " : "").append(bank);
        }
        // With neither an account number nor a bank saved, the holder name is used instead, which
        // may itself be empty.
        return sb.length() == 0 ? name : sb.toString();
    }

    /**
     * Asks the backend whether withdrawals are open now ("w" selects the withdraw window). On
     * "true" the reply message becomes the note. On "false" the amount field and button are
     * hidden, withdrawClosed is set and an error dialog explains why.
     */
    private void checkMoneyTime() {
        progress.show();
        Call<AddMoney> call = UrlFile.getInstance().getMyApi().checkMoneyTime("w");
        call.enqueue(new Callback<AddMoney>() {
            @Override
            public void onResponse(Call<AddMoney> call, Response<AddMoney> response) {
                AddMoney addMoney = response.body();
                if ((addMoney != null) && (addMoney.getStatus() != null)) {
                    if (addMoney.getStatus().equals("true")) {
                        textViewNote.setText(addMoney.getMessage());
                        progress.dismiss();
                    } else if (addMoney.getStatus().equals("false")) {
                        buttonReq.setVisibility(View.GONE);
                        editTextAmount.setVisibility(View.GONE);
                        textViewNote.setText(addMoney.getMessage());
                        textViewNote.setTextColor(0xFFC62828); // red — withdraw window blocked
                        textViewNote.setTypeface(textViewNote.getTypeface(), Typeface.BOLD);
                        progress.dismiss();
                        /* Show the backend's blocked message in the app notice,
                         * so the user clearly sees why the withdraw flow is closed. */
                        withdrawClosed = true;
                        if (getActivity() != null) {
                            ResultDialog.error(getActivity(),
                                    getString(R.string.wd_closed_title), addMoney.getMessage());
                        }
                    }
                } else {
                    // An empty body, a missing status, or any other status value only clears the
                    // loader and leaves the form usable.
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(Call<AddMoney> call, Throwable t) {
                progress.dismiss();
                // A transport failure keeps the form visible and shows the generic error dialog.
                ResultDialog.error(getActivity(), null);
            }
        });
    }

    /** Show the amount as a formatted ₹ value (Indian grouping, 2dp) — e.g. 17
     *  → ₹17.00, 1234.5 → ₹1,234.50. Falls back to the raw string if it isn't
     *  numeric. */
    private static void paintBalance(TextView tv, String raw) {
        try {
            double amt = Double.parseDouble(raw);
            // Fixed two decimals make whole amounts show .00, so the cached and live balances look
            // the same once painted.
            NumberFormat nf = NumberFormat.getInstance(new Locale("en", "IN"));
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            tv.setText("₹" + nf.format(amt));
        } catch (Exception e) {
            tv.setText("₹" + raw);
        }
    }

    /** Fetches the live wallet balance, paints it and caches it in the settings. */
    private void refreshBalance(final TextView tvBal) {
        // Without a saved mobile there is nothing to query, so the cached value painted earlier
        // stays on the card.
        if (mob == null || mob.isEmpty()) return;
        UrlFile.getInstance().getMyApi().getWallet(mob)
                .enqueue(new Callback<UserLogin>() {
                    @Override
                    public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                        UserLogin u = response.body();
                        // A fragment that has left, an empty body, a status other than "true" or a
                        // missing wallet all return early and leave the cached value in place.
                        if (!isAdded() || u == null || !"true".equals(u.getStatus())
                                || u.getWallet() == null) return;
                        paintBalance(tvBal, u.getWallet());
                        // Storing the fresh value means the next open of this screen paints it
                        // first.
                        settings.edit().putString("wallet", u.getWallet()).apply();
                    }
                    @Override
                    public void onFailure(Call<UserLogin> call, Throwable t) { /* keep cached */ }
                });
    }

    /**
     * Centred app-managed dialog with the admin-set withdraw guideline
     * (app-text key {@code withdrawnote}). Fetched once on open; falls back
     * to the default text if empty or the fetch fails.
     */
    private void showWithdrawNotice() {
        UrlFile.getInstance().getMyApi().getAppText("withdrawnote")
                .enqueue(new Callback<AppText>() {
                    @Override
                    public void onResponse(Call<AppText> call, Response<AppText> response) {
                        // The reply may land after the user has left, when getString throws.
                        if (!isAdded()) return;
                        AppText t = response.body();
                        String v = (t != null && t.value != null) ? t.value.trim() : "";
                        // Whitespace-only admin text becomes empty after the trim and so also
                        // falls back to the default.
                        if (v.isEmpty()) v = getString(R.string.wd_notice_default);
                        withTitle(v);
                    }
                    @Override
                    public void onFailure(Call<AppText> call, Throwable t) {
                        // The fetch failed — fall back to the in-code default
                        // instead of hiding the notice.
                        if (!isAdded()) return;
                        withTitle(getString(R.string.wd_notice_default));
                    }
                });
    }

    /**
     * Dialog headline — admin-editable via the {@code withdrawtitle} app-text
     * key. Fetched after the notice body so the dialog shows in one go when it
     * arrives; an unset or unreachable title just leaves the layout's default.
     */
    private void withTitle(final String body) {
        // The title fetch starts only after the body is known, so the dialog opens once with both.
        // This callback does no lifecycle check of its own; showNoticeDialog does that before
        // touching the fragment.
        UrlFile.getInstance().getMyApi().getAppText("withdrawtitle")
                .enqueue(new Callback<AppText>() {
                    @Override
                    public void onResponse(Call<AppText> call, Response<AppText> response) {
                        AppText t = response.body();
                        String title = (t != null && t.value != null) ? t.value.trim() : "";
                        showNoticeDialog(title, body);
                    }
                    @Override
                    public void onFailure(Call<AppText> call, Throwable t) {
                        showNoticeDialog("", body);
                    }
                });
    }

    /** Shows the withdraw notice with the headline fetched from the
     *  {@code withdrawtitle} app-text key (may be empty → layout default). */
    private void showNoticeDialog(String title, String body) {
        // Both title paths end here, possibly long after the screen opened, so the fragment must
        // still be added and the activity alive and not finishing.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        if (withdrawClosed) return; // closed/blocked banner is up — don't cover it
        final View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_withdraw_notice, null, false);
        // Admin override, else the layout's default.
        if (title != null && !title.isEmpty())
            ((TextView) sheetView.findViewById(R.id.wn_title)).setText(title);
        ((TextView) sheetView.findViewById(R.id.wn_body)).setText(body);


        // Cap the notice at 50% of the screen height; once the admin text
        // fills past half the screen the text scrolls inside it.
        final View scroll = sheetView.findViewById(R.id.wn_scroll);
        final int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.5f);
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // The listener is removed first so the cap runs only on the first layout.
                        // Changing the layout params starts another pass that would otherwise call
                        // this again.
                        scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Example: on a screen 2000 pixels tall maxH is 1000, so a scroll area
                        // measured at 1400 is fixed to 1000 and its text scrolls, while one at 800
                        // is left as it is.
                        if (scroll.getHeight() > maxH) {
                            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                            lp.height = maxH;
                            scroll.setLayoutParams(lp);
                        }
                    }
                });

        // Centered app notice.
        // must be acknowledged to dismiss
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(sheetView)
                .setCancelable(false)
                .create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Because the dialog is not cancelable, this button is the only way to close it.
        sheetView.findViewById(R.id.wn_accept).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * activity must be non-null, since it is used at once to get the input method service.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }
    /**
     * Loads the minimum withdrawal amount into minWithdraw for the check in onSubmitClick.
     */
    private void getWithLimit() {
        progress.show();
        Call<WithLimit> call = UrlFile.getInstance().getMyApi().withLimit();
        call.enqueue(new Callback<WithLimit>() {
            @Override
            public void onResponse(Call<WithLimit> call, Response<WithLimit> response) {

                WithLimit withlimit = response.body();
                if ((withlimit != null) && (withlimit.getStatus() != null)) {
                    if (withlimit.getStatus().equals("true")) {
                        // On success the shared loader stays up here; it is normally dismissed by
                        // the checkMoneyTime reply, which was started right after this call.
                        minWithdraw = withlimit.getW_limit();

                    } else if (withlimit.getStatus().equals("false")) {
                        progress.dismiss();
                        // A "false" status shows the backend's message, and minWithdraw stays
                        // empty.
                        ResultDialog.error(getActivity(), withlimit.getMessage());
                    }
                } else {
                    progress.dismiss();
                }

            }
            @Override
            public void onFailure(Call<WithLimit> call, Throwable t) {
                // On failure minWithdraw stays empty, so the minimum check treats the limit as 0.
                progress.dismiss();
            }

        });
    }
    /**
     * Checks in a fixed order and stops at the first problem: amount, holder name, mobile, account
     * number, IFSC, session id, then the minimum. A missing mobile or session id opens Login, and
     * the other checks show an error in place.
     */
    void onSubmitClick(View v) {
        amount = editTextAmount.getText().toString();
        if (amount.isEmpty()) {
            editTextAmount.requestFocus();
            editTextAmount.setError("Enter amount");
        }
        else if (name.isEmpty()) {
            Toast.makeText(getContext(), "Enter Bank details", Toast.LENGTH_SHORT).show();
        } else if (mob.isEmpty()) {
            Intent in = new Intent(getContext(), Login.class);
            startActivity(in);
            Toast.makeText(getContext(), "Session time out", Toast.LENGTH_SHORT).show();
        } else if (accno.isEmpty()) {
            Toast.makeText(getContext(), "Enter Bank details", Toast.LENGTH_SHORT).show();
        } else if (ifsc.isEmpty()) {
            Toast.makeText(getContext(), "Enter Bank details", Toast.LENGTH_SHORT).show();
        }
        else if (usessid.isEmpty()) {
            Intent in = new Intent(getContext(), Login.class);
            startActivity(in);
            Toast.makeText(getContext(), "Session time out", Toast.LENGTH_SHORT).show();
        }
        else if (safeInt(amount) < safeInt(minWithdraw)) {
            editTextAmount.requestFocus();
            editTextAmount.setError("Enter amount greater than " + minWithdraw);
        } else {

        progress.show();
        // The balance is fetched again instead of trusting the cached value, so the popup's
        // remaining figure comes from the server's current number.
        UrlFile.getInstance().getMyApi().getWallet(mob)
                .enqueue(new Callback<UserLogin>() {
                    @Override
                    public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                        UserLogin u = response.body();
                        if (u != null && u.getStatus() != null) {
                            if (u.getStatus().equals("true")) {
                                wallet = u.getWallet();
                                progress.dismiss();
                                // The user may have left while the balance was checked.
                                if (getActivity() == null) return;

                                ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.withdraw_pop_up, viewGroup, false);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setView(dialogView);
                                builder.setCancelable(true);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                // "Confirm Withdrawal".
                                TextView tvTitle = dialogView.findViewById(R.id.card_title);
                                tvTitle.setText("Confirm Withdrawal");

                                // Wallet balance · ₹Amount · Remaining · To — all dynamic.
                                float remaining;
                                try {
                                    // Example: wallet "500" and amount "150" give 350.0, shown
                                    // below as ₹350.00. A null or non-numeric wallet throws, and
                                    // the popup is never shown.
                                    remaining = Float.parseFloat(wallet) - Float.parseFloat(amount);
                                } catch (RuntimeException e) {
                                    // A reply without a readable balance counts as a failed check.
                                    ResultDialog.error(getActivity(), getString(R.string.wd_balance_check_failed));
                                    // The loader was already dismissed above, so only the error
                                    // dialog remains.
                                    return;
                                }
                                ((TextView) dialogView.findViewById(R.id.tv_pop_balance))
                                        .setText("₹" + wallet);
                                ((TextView) dialogView.findViewById(R.id.tv_pop_deduct))
                                        .setText("−₹" + amount);
                                ((TextView) dialogView.findViewById(R.id.tv_pop_remain))
                                        .setText("₹" + String.format(java.util.Locale.US, "%.2f", remaining));
                                ((TextView) dialogView.findViewById(R.id.tv_pop_to))
                                        .setText(getString(R.string.wd_pop_to, beneficiaryLine()));

                                // Confirm runs the request; Cancel closes.
                                TextView confirmButton = dialogView.findViewById(R.id.card_otime);
                                confirmButton.setText("Confirm");
                                confirmButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Passes the field values as they stand when Confirm is
                                        // tapped; amount is the text read on the latest submit.
                                        sendReq(mob, name, accno, ifsc, usessid, amount, upi);
                                    }
                                });
                                TextView cancelButton = dialogView.findViewById(R.id.card_ctime);
                                cancelButton.setText("Cancel");
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            } else if (u.getStatus().equals("false")) {
                                progress.dismiss();
                                // A "false" status shows the backend's reason, and no popup
                                // appears.
                                ResultDialog.error(getActivity(), u.getMessage());
                            }
                        } else {
                            // This branch covers an empty body or a missing status. Any other
                            // status value in the branch above only leaves the loader up.
                            progress.dismiss();
                            // The balance check failed — say so instead of showing a popup.
                            if (getActivity() != null) ResultDialog.error(getActivity(), getString(R.string.wd_balance_check_failed));
                        }
                    }

                    @Override
                    public void onFailure(Call<UserLogin> call, Throwable t) {
                        progress.dismiss();
                        if (getActivity() != null) ResultDialog.error(getActivity(), getString(R.string.wd_balance_check_failed));
                    }
                });



    }
    }

    /** Parses an int; null, empty or non-integer input gives 0. Never throws. */
    private static int safeInt(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (s.isEmpty()) return 0;
        // Out-of-range numbers also give 0, e.g. "3000000000" exceeds int and fails to parse.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }
    /**
     * Sends the withdraw request with the values captured at confirm time. upiAccount is null when
     * no UPI handle was saved.
     */
    private void sendReq(String mobile, String holderName, String accountNo, String ifscCode, String session, String amt, String upiAccount) {
        progress.show();
        Call<Withdraw> call = UrlFile.getInstance().getMyApi().sendReq(mobile, holderName, accountNo, ifscCode, session, amt, upiAccount);
        call.enqueue(new Callback<Withdraw>() {
                    @Override
                    public void onResponse(Call<Withdraw> call, Response<Withdraw> response) {
                        Withdraw withdraw = response.body();
                        if ((withdraw != null) && (withdraw.getStatus() != null)) {
                            if (withdraw.getStatus().equals("true")) {
                                // Kept for the success dialog's amount line, since the input box
                                // is cleared right after.
                                String sentAmount = amt;
                                editTextAmount.getText().clear();
                                progress.dismiss();
                                // A short confirm haptic plays only while the fragment still has a
                                // view.
                                if (getView() != null) Haptics.confirm(getView());
                                if (getActivity() != null) {
                                    // The primary button closes; "View requests" jumps to
                                    // the Transaction screen.
                                    ResultDialog.pending(getActivity())
                                            .title(getString(R.string.wd_placed_title))
                                            .message(getString(R.string.wd_placed_body))
                                            .detail(getString(R.string.wd_placed_amount), "₹" + sentAmount)
                                            .detail(getString(R.string.wd_placed_to),
                                                    beneficiaryLine())
                                            .button(getString(R.string.done), null)
                                            .secondary(getString(R.string.wd_view_requests),
                                                    () -> {
                                                        // Only a DrawerActivity host can switch to the
                                                        // transaction screen; with any other host this
                                                        // action does nothing.
                                                        if (getActivity() instanceof DrawerActivity) {
                                                            ((DrawerActivity) getActivity()).displaySelectedScreen(R.id.nav_transaction);
                                                        }
                                                    })
                                            .show();
                                }
                            } else if (withdraw.getStatus().equals("false")) {
                                // A "false" status means the backend refused the request, and its
                                // message is shown in a failed-result dialog.
                                progress.dismiss();
                                if (getActivity() != null) {
                                    ResultDialog.failed(getActivity())
                                            .title(getString(R.string.wd_refused_title))
                                            .message(withdraw.getMessage())
                                            .button(getString(android.R.string.ok), null)
                                            .show();
                                }
                            }
                        } else {
                            // An empty body or a missing status gives a retry toast instead of a
                            // dialog.
                            progress.dismiss();
                            if (getContext() != null) Toast.makeText(getContext(), "Could not place the request. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Withdraw> call, Throwable t) {
                        // After a transport failure the request may or may not have reached the
                        // server, so the unknown-outcome texts are shown instead of a refusal.
                        progress.dismiss();
                        if (getActivity() != null) ResultDialog.info(getActivity(),
                                getString(R.string.wd_unknown_title),
                                getString(R.string.wd_unknown_body));
                    }

                }
        );

    }

}
