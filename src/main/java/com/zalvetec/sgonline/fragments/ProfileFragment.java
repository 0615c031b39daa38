/*
 * Shows the signed-in member's profile screen: cached details from default shared preferences
 * appear at once, then a profile request fills in the name and member id and a check-in status
 * request may reveal an inline Daily Check-in card. Action lists are rebuilt from PermissionsCache
 * and the host DrawerActivity's per-destination checks, and rows and tiles hand navigation to
 * MainNav. A non-cancelable loading dialog is shared between onViewCreated, the profile callbacks
 * and onDestroyView. refreshPermissions needs the fragment's view to exist, and the support row's
 * unread badge is refreshed whenever the actions are rebuilt or the fragment becomes visible
 * again.
 */
package com.zalvetec.sgonline.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.CheckinActivity;
import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.LoadingDialog;
import com.zalvetec.sgonline.MainNav;
import com.zalvetec.sgonline.PassbookActivity;
import com.zalvetec.sgonline.PermissionsCache;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.UpdateCheck;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.CheckinStatus;
import com.zalvetec.sgonline.api.response.Profile;

import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    /**
     * Looked up in onViewCreated and written again by the profile callback, so they are only valid
     * while the view exists.
     */
    TextView nameView;
    TextView mobileView;
    TextView userIdView;
    /**
     * Shown by getProfileData and dismissed by either callback or by onDestroyView, whichever
     * comes first.
     */
    ProgressDialog progress;
    View view;
    /**
     * Holds the keys umob and usessid, which are read as request credentials, plus wallet and
     * uname; uname is also written back after a successful profile reply.
     */
    SharedPreferences settings;

    // permission-driven action rows + member chip
    TextView initial;
    private TextView memberChip;
    /**
     * Set by buildMore only when the support destination is allowed, otherwise null;
     * refreshSupportBadge passes whatever it holds.
     */
    private View supportRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        hideKeyboard(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The font is loaded from assets each time the view is created and shared by the name,
        // mobile and member-id fields.
        Typeface nameFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/metro.otf");

        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Empty defaults make loadCheckin skip its request; getProfileData still sends them as
        // they are.
        String umob = settings.getString("umob","");
        String usessid = settings.getString("usessid","");

        progress = new LoadingDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false);

        nameView = view.findViewById(R.id.name);
        nameView.setTypeface(nameFont);
        nameView.getPaint().setFakeBoldText(true);

        mobileView = view.findViewById(R.id.mobile);
        mobileView.setTypeface(nameFont);

        userIdView = view.findViewById(R.id.user_id);
        userIdView.setTypeface(nameFont);

        // profile header: initial avatar + member-id chip (permission-gated)
        initial = view.findViewById(R.id.prof_initial);
        memberChip = view.findViewById(R.id.prof_member_chip);

        // quick-access tiles (feature-presence gated)
        view.findViewById(R.id.prof_quick_bank).setOnClickListener(x -> go(R.id.nav_bank));
        view.findViewById(R.id.prof_quick_passbook).setOnClickListener(x -> go(R.id.nav_passbook));
        view.findViewById(R.id.prof_quick_refer).setOnClickListener(x -> go(R.id.nav_referral));
        view.findViewById(R.id.prof_quick_update).setOnClickListener(x -> UpdateCheck.run(getActivity()));

        // Stored values are shown before the network reply, so the header is not blank while the
        // profile loads.
        mobileView.setText("+91 " + umob);
        setInitial(settings.getString("uname", ""));

        // permission-driven action rows
        refreshPermissions();

        // Add / Withdraw quick actions
        view.findViewById(R.id.prof_add).setOnClickListener(x -> go(R.id.nav_addpoints));
        view.findViewById(R.id.prof_withdraw).setOnClickListener(x -> go(R.id.nav_withdrawpoints));

        // Long-press the member id to copy it.
        userIdView.setOnLongClickListener(v -> {
            String id = userIdView.getText().toString();
            // Returning false for an empty id or the dash placeholder leaves the long press
            // unconsumed and copies nothing.
            if (id.isEmpty() || id.equals("—")) return false;
            ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Member ID", id));
            Toast.makeText(getContext(), "Member ID copied", Toast.LENGTH_SHORT).show();
            return true;
        });

        // today's check-in inline — hidden when check-in is turned off
        loadCheckin(view, umob, usessid);

        // Populate wallet from prefs
        TextView tvWallet = view.findViewById(R.id.tv_profile_wallet);
        if (tvWallet != null) {
            String rawWallet = settings.getString("wallet", "0");
            try {
                // A stored "1234.5" formats as "₹1,234.50" with exactly two decimals; a
                // non-numeric value such as "abc" throws and is shown raw as "₹abc".
                double bal = Double.parseDouble(rawWallet);
                java.text.NumberFormat fmt = java.text.NumberFormat.getInstance(new java.util.Locale("en", "IN"));
                fmt.setMinimumFractionDigits(2);
                fmt.setMaximumFractionDigits(2);
                tvWallet.setText("₹" + fmt.format(bal));
            } catch (Exception e) {
                tvWallet.setText("₹" + rawWallet);
            }
        }

        // Started last, after all views are bound, because its callback writes into them.
        getProfileData(umob, usessid);

    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to this view, so it is closed here in case a request is still
        // pending; dismiss on a dialog that is not showing does nothing.
        progress.dismiss();
        super.onDestroyView();
    }

    private void loadCheckin(View root, String umob, String usessid) {
        // Without a stored mobile and session there is nothing to ask the server, and the card
        // stays hidden.
        if (umob == null || umob.isEmpty() || usessid == null || usessid.isEmpty()) return;
        if (!PermissionsCache.navAllowed("checkin")) return; // not permitted → no card
        UrlFile.getInstance().getMyApi().checkinStatus(umob, usessid, "1").enqueue(new Callback<CheckinStatus>() {
            @Override public void onResponse(Call<CheckinStatus> call, Response<CheckinStatus> r) {
                // The reply can arrive after the fragment is gone; binding then would touch a
                // stale root and call getString without a context.
                if (!isAdded()) return;
                CheckinStatus cs = r.body();
                if (cs == null || !cs.on) return; // check-in turned off → no card
                bindCheckin(root, cs);
            }
            @Override public void onFailure(Call<CheckinStatus> call, Throwable t) { /* silent */ }
        });
    }

    /** Bind the inline Daily Check-in card: streak, today reward, CTA, and a
     *  "History" audit list of recent credited days (date + reward). */
    private void bindCheckin(View root, CheckinStatus cs) {
        View label = root.findViewById(R.id.tv_profile_checkin_label);
        View card = root.findViewById(R.id.card_profile_checkin);
        android.widget.TextView streak = root.findViewById(R.id.tv_profile_checkin_streak);
        android.widget.TextView sub = root.findViewById(R.id.tv_profile_checkin_sub);
        android.widget.TextView all = root.findViewById(R.id.tv_profile_checkin_all);
        android.widget.LinearLayout hist = root.findViewById(R.id.profile_checkin_history);
        // The card, streak text and history list are required; if the layout lacks any of them,
        // nothing is shown.
        if (card == null || streak == null || hist == null) return;
        label.setVisibility(View.VISIBLE);
        card.setVisibility(View.VISIBLE);

        // A positive streak uses the counted format; zero or less uses the starting text.
        streak.setText(cs.streak > 0 ? getString(R.string.checkin_streak, cs.streak) : getString(R.string.checkin_streak_start));
        String amt = PassbookActivity.inr(cs.totalRewards);
        // The same formatted total is passed to either string; todayDone only chooses which
        // message wraps it.
        sub.setText(getString(cs.todayDone ? R.string.checkin_profile_done : R.string.checkin_profile_todo, amt));
        all.setOnClickListener(x -> startActivity(new Intent(getContext(), CheckinActivity.class)));

        // Cleared first so that binding again does not stack duplicate rows.
        hist.removeAllViews();
        // The density converts dp to pixels, so 7 dp at a density of 2.0 gives 14 px of vertical
        // padding.
        float d = getResources().getDisplayMetrics().density;
        if (cs.history == null || cs.history.isEmpty()) {
            android.widget.TextView empty = new android.widget.TextView(getContext());
            empty.setText(R.string.checkin_history_empty);
            empty.setTextColor(ContextCompat.getColor(requireContext(), R.color.ds_on_surface_muted));
            empty.setTextSize(12.5f);
            hist.addView(empty);
            return;
        }
        int shown = 0;
        for (com.zalvetec.sgonline.api.response.CheckinStatus.Hist h : cs.history) {
            // shown is compared before it is incremented, so values 0 to 4 pass and the sixth
            // entry stops the loop, giving at most five rows.
            if (shown++ >= 5) break;
            android.widget.LinearLayout row = new android.widget.LinearLayout(getContext());
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int pv = Math.round(7 * d);
            row.setPadding(0, pv, 0, pv);
            android.widget.TextView date = new android.widget.TextView(getContext());
            // The server's display label is preferred, with the raw date as the fallback.
            date.setText(h.shown != null ? h.shown : h.date);
            date.setTextColor(ContextCompat.getColor(requireContext(), R.color.ds_on_surface));
            date.setTextSize(13f);
            // Zero width with weight 1 lets the date take the spare space, which pushes the day
            // badge and the reward to the right edge.
            date.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // day-N badge so the member sees which streak day each credited row is
            android.widget.TextView dayN = new android.widget.TextView(getContext());
            dayN.setText(getString(R.string.checkin_row_day, h.streak));
            dayN.setTextColor(ContextCompat.getColor(requireContext(), R.color.ds_on_surface_muted));
            dayN.setTextSize(12f);
            dayN.setPadding(0, 0, Math.round(12 * d), 0);
            android.widget.TextView reward = new android.widget.TextView(getContext());
            // A positive reward shows as "+" and the amount in the success colour; zero or less
            // shows a check mark in the accent colour.
            reward.setText(h.reward > 0 ? "+" + PassbookActivity.inr(h.reward) : "✓");
            reward.setTextColor(ContextCompat.getColor(requireContext(), h.reward > 0 ? R.color.ds_success : R.color.ds_accent_text));
            reward.setTextSize(13f);
            reward.setTypeface(null, android.graphics.Typeface.BOLD);
            row.addView(date); row.addView(dayN); row.addView(reward);
            hist.addView(row);
        }
    }

    /**
     * A hide/show switch does not call onResume, so onHiddenChanged covers that case.
     */
    @Override public void onResume() { super.onResume(); refreshSupportBadge(); }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) refreshSupportBadge();
    }

    private void refreshSupportBadge() { ActionRow.badge(supportRow, MainNav.badge(MainNav.SUPPORT)); }

    private boolean allowed(int navId) {
        // If the host is not a DrawerActivity, including when getActivity() is null, every
        // destination counts as allowed.
        return !(getActivity() instanceof DrawerActivity) || ((DrawerActivity) getActivity()).allowed(navId);
    }

    void go(int nav) {
        MainNav.go(getActivity(), nav);
    }

    private void setInitial(String name) {
        if (initial == null) return;
        // Trimmed first, so "  anna " gives "A"; null or blank input gives "?".
        String s = name == null ? "" : name.trim();
        initial.setText(s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase(Locale.ROOT));
    }

    private void showMemberChip(String divId) {
        if (memberChip == null) return;
        String id = divId == null ? "" : divId.trim();
        if (id.isEmpty()) { memberChip.setVisibility(View.GONE); return; }
        // Ids longer than eight characters are cut and get an ellipsis: "ABCDEFGHIJ" becomes
        // "ABCDEFGH…", while an eight-character id is shown whole.
        String short8 = id.length() > 8 ? id.substring(0, 8) + "…" : id;
        memberChip.setText(getString(R.string.prof_member_short, short8));
        // Even with an id present, the chip appears only when the profile permission is on.
        memberChip.setVisibility(PermissionsCache.navAllowed("profile") ? View.VISIBLE : View.GONE);
    }

    private static void setVis(View root, int id, boolean on) {
        View v = root.findViewById(id);
        if (v != null) v.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** Rebuild the action groups honouring PermissionsCache and the profile toggle. */
    public void refreshPermissions() {
        // Public and callable from outside, so it does nothing once the view is gone.
        View root = getView();
        if (root == null) return;
        // Rebuilding the rows first means the visibility passes below apply to a fresh layout.
        buildActions(root);

        /* "My Account" block (header details + label + card) follows the "profile"
         * permission. The quick-access tiles follow their own destinations. */
        boolean prof = PermissionsCache.navAllowed("profile");
        int v = prof ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.prof_initial, R.id.name, R.id.mobile,
                R.id.prof_wallet_card, R.id.prof_account_label, R.id.prof_account_card}) {
            View x = root.findViewById(id);
            if (x != null) x.setVisibility(v);
        }
        setVis(root, R.id.prof_quick_bank, allowed(R.id.nav_bank));
        setVis(root, R.id.prof_quick_passbook, allowed(R.id.nav_passbook));
        setVis(root, R.id.prof_quick_refer, allowed(R.id.nav_referral));
        // When the profile permission is on, the chip keeps whatever visibility showMemberChip
        // last gave it.
        if (!prof && memberChip != null) memberChip.setVisibility(View.GONE);

        /* Wallet tile also has its own "wallet" toggle. */
        View wallet = root.findViewById(R.id.prof_wallet_card);
        // This runs after the profile loop, so a disallowed wallet stays hidden even when the loop
        // made the card visible.
        if (wallet != null && !PermissionsCache.navAllowed("wallet")) wallet.setVisibility(View.GONE);
    }

    private void confirmLogout() {
        // Cancel has no listener and only closes the dialog; confirming logs out only when the
        // host is a DrawerActivity.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.logout_confirm_title)
                .setMessage(R.string.logout_confirm_body)
                .setNegativeButton(R.string.cancel_btn, null)
                .setPositiveButton(R.string.log_out, (d, w) -> {
                    if (getActivity() instanceof DrawerActivity) ((DrawerActivity) getActivity()).logout();
                })
                .show();
    }

    private void buildActions(View root) {
        ViewGroup list = root.findViewById(R.id.prof_actions);
        if (list == null) return;
        // refreshPermissions can run more than once, so old rows are removed before adding new
        // ones.
        list.removeAllViews();

        /* MY ACCOUNT — the member's own core journeys */
        if (allowed(R.id.nav_winners))
            ActionRow.add(list, R.drawable.ic_trophy, ActionRow.GOLD, getString(R.string.my_winning), (v -> go(R.id.nav_winners)));
        if (allowed(R.id.nav_transaction))
            ActionRow.add(list, R.drawable.ic_receipt, ActionRow.DEEP_NAVY, getString(R.string.account_statement_2), (v -> go(R.id.nav_transaction)));
        if (allowed(R.id.nav_bank))
            ActionRow.add(list, R.drawable.ic_baseline_account_balance_24, ActionRow.BLUE, getString(R.string.bank_details), (v -> go(R.id.nav_bank)));
        // Security is ALWAYS reachable — a core, never-hidden row in My Account.
        ActionRow.add(list, R.drawable.ic_lock_shield, ActionRow.PURPLE, getString(R.string.profile_security), (v -> go(R.id.nav_security)));

        /* EVERYTHING ELSE — lower-importance destinations in a "More" sub-group. */
        buildMore(root);
    }

    /** Secondary destinations in the "More" group, followed by the Update and
     *  Logout rows. */
    private void buildMore(View root) {
        ViewGroup more = root.findViewById(R.id.prof_more);
        if (more == null) return;
        more.removeAllViews();
        // The Support row is kept in `supportRow` for its unread badge.
        int[] rows = {R.id.nav_enotice, R.id.nav_rate, R.id.nav_about, R.id.nav_referral,
                R.id.nav_checkin, R.id.nav_idea, R.id.nav_share,
                R.id.nav_support, R.id.nav_notif, R.id.nav_language};
        int[] icons = {R.drawable.ic_campaign, R.drawable.ic_percent, R.drawable.ic_help, R.drawable.ic_referral,
                R.drawable.ic_checkin, R.drawable.ic_idea, R.drawable.baseline_share_24, R.drawable.ic_chat_24,
                R.drawable.ic_baseline_notifications_24, R.drawable.ic_language};
        int[] tints = {ActionRow.NAVY, ActionRow.COBALT, ActionRow.BLUE, ActionRow.GREEN, ActionRow.GOLD, ActionRow.PURPLE, ActionRow.DEEP_NAVY, ActionRow.NAVY, ActionRow.BLUE, ActionRow.DEEP_NAVY};
        int[] labels = {R.string.notice_board, R.string.rate_chart, R.string.how_to_play, R.string.nav_referral, R.string.checkin_title, R.string.nav_idea, R.string.share, R.string.support_chat_row, R.string.notification_settings, R.string.language};
        // Reset before rebuilding so that a row from an earlier build is not badged after support
        // becomes disallowed.
        supportRow = null;
        for (int i = 0; i < rows.length; i++) {
            if (allowed(rows[i])) {
                // Copied into a local so that each click lambda captures its own destination.
                int nav = rows[i];
                View row = ActionRow.add(more, icons[i], tints[i], getString(labels[i]), (v -> go(nav)));
                if (nav == R.id.nav_support) supportRow = row;
            }
        }
        // Manual update is ALWAYS reachable — a core, never-hidden row (like Security).
        ActionRow.add(more, R.drawable.ic_update_24, ActionRow.GREEN,
                getString(R.string.check_update) + "  ·  v" + com.zalvetec.sgonline.UpdateCheck.versionName(requireActivity()),
                (v -> UpdateCheck.run(getActivity())));
        // Logout — anchored at the foot (after the Update row).
        ActionRow.add(more, R.drawable.logout_ic, ActionRow.COBALT, getString(R.string.log_out), (v -> confirmLogout()));
        // The badge is applied to the newly built support row, because the old row was removed.
        refreshSupportBadge();
    }


    private void getProfileData(String umob, String usessid) {
        // The dialog is not cancelable. It is dismissed on any reply, on failure, and when the
        // view is destroyed.
        progress.show();
        UrlFile.getInstance().getMyApi().sendProfile(umob,usessid).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                // A reply after the fragment has been detached finds no context; the dialog was
                // dismissed with the view.
                if (!isAdded()) return;
                // The body is null when the server gives no parsable reply, for example a
                // non-success HTTP status, and then only the dialog is closed.
                Profile profileResponse = response.body();
                if (profileResponse != null) {
                    // Status arrives as the strings "true" and "false". Objects.equals also
                    // accepts a null status, which, like any other, only closes the dialog.
                    if (Objects.equals(profileResponse.getStatus(), "true")) {
                        progress.dismiss();
                        String name = profileResponse.getName();
                        nameView.setText(name);
                        setInitial(name);
                        // The name is saved so that the next time the view opens, onViewCreated
                        // can show the initial before the reply arrives.
                        settings.edit().putString("uname", name).apply();
                        mobileView.setText("+91 " + umob);
                        // The member id goes to the copyable text and to the shortened chip.
                        userIdView.setText(profileResponse.getDiv_id());
                        showMemberChip(profileResponse.getDiv_id());
                    } else if (Objects.equals(profileResponse.getStatus(), "false")) {
                        progress.dismiss();
                        Toast.makeText(getContext(), profileResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        progress.dismiss();
                    }
                } else {
                    progress.dismiss();
                }
            }



            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                // String.valueOf turns a null message into "null" rather than throwing.
                Log.e("error", String.valueOf(t.getMessage()));
                progress.dismiss();
                ApiError.show(getActivity(), t);
            }
        });

    }

    /**
     * Hides the soft keyboard for the activity's window, using the focused view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null) {
            // When nothing has focus, a throwaway view is created so there is still a View to take
            // a window token from.
            currentFocusedView = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

}
