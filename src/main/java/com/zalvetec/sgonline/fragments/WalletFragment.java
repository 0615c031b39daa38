/*
 * Shows the user's wallet: the balance, add and withdraw buttons, action rows that depend on
 * navigation permissions, and an activity panel. onViewCreated binds the views and first shows the
 * balance cached in shared preferences, then fetches a fresh one over the network. A successful
 * reply updates the cache, the on-screen amount and the drawer's wallet label. Live wallet events
 * are received only while the fragment is resumed and not hidden, and the panel reloads or stops
 * its pulses as visibility changes.
 */
package com.zalvetec.sgonline.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.Haptics;
import com.zalvetec.sgonline.LiveEvents;
import com.zalvetec.sgonline.MainNav;
import com.zalvetec.sgonline.PermissionsCache;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.UserLogin;

public class WalletFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private TextView amount, hint;
    private LinearLayout rows;
    private View add, withdraw;
    private android.content.SharedPreferences settings;
    private SwipeRefreshLayout swipe;
    /**
     * Set by a pull-to-refresh and cleared by the next reply, so only a user-started reload ends
     * with a haptic confirmation.
     */
    private boolean userRefresh = false;
    private WalletActivityPanel panel;

    // Reloads balance and activity when a wallet event arrives.
    final LiveEvents.Listener live = e -> {
        // An event can arrive after the view is gone, and loadBalance touches the swipe layout and
        // text views.
        if (!isAdded() || getView() == null) {
            return;
        }
        loadBalance();
        if (panel != null) {
            panel.load();
        }
    };

    private boolean allowed(int navId) {
        // Outside a DrawerActivity every destination counts as allowed; inside one, the activity
        // decides.
        return !(getActivity() instanceof DrawerActivity) || ((DrawerActivity) getActivity()).allowed(navId);
    }

    void go(int navId) {
        MainNav.go(getActivity(), navId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    private void setLive(boolean on) {
        if (on) {
            LiveEvents.register(MainNav.WALLET, live);
        } else {
            LiveEvents.unregister(MainNav.WALLET, live);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Subscribing also requires the resumed state, so un-hiding a paused fragment does not
        // register it; onResume registers it later.
        setLive(!hidden && isResumed());
        if (!hidden) {
            loadBalance();
            if (panel != null) {
                panel.load();
            }
        } else if (panel != null) {
            panel.stopPulses();
        }
    }

    @Override
    public void onPause() {
        // Unsubscribe before pausing so events stop reaching a fragment the user no longer sees.
        setLive(false);
        if (panel != null) {
            panel.stopPulses();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            setLive(true);
        }
        // Only the panel reloads here; the balance is fetched in onViewCreated, onHiddenChanged,
        // live events and pull-to-refresh.
        if (!isHidden() && panel != null) {
            panel.load();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle s) {
        super.onViewCreated(v, s);
        // This file holds the cached "wallet" value and the "umob" and "usessid" credentials used
        // by loadBalance.
        settings = requireContext().getSharedPreferences(requireContext().getPackageName() + "_preferences", android.content.Context.MODE_PRIVATE);
        amount = v.findViewById(R.id.wallet_amount);
        hint = v.findViewById(R.id.wallet_hint);
        rows = v.findViewById(R.id.wallet_rows);
        add = v.findViewById(R.id.wallet_add);
        withdraw = v.findViewById(R.id.wallet_withdraw);

        swipe = v.findViewById(R.id.wallet_swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.ds_primary));
        swipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.ds_surface_high));

        add.setOnClickListener(x -> go(R.id.nav_addpoints));
        withdraw.setOnClickListener(x -> go(R.id.nav_withdrawpoints));

        // Created after the views are bound; the lifecycle methods and the event listener check it
        // for null because they can run before this point.
        panel = new WalletActivityPanel(this, v.findViewById(R.id.wallet_phase2_slot));

        // Shows the cached value, or "0" on first use, right away, before the network reply
        // arrives.
        showBalance(settings.getString("wallet", "0"));
        refreshPermissions();
        loadBalance();
    }

    @Override
    public void onRefresh() {
        userRefresh = true;
        loadBalance();
        if (panel != null) {
            panel.load();
        }
    }

    public void refreshPermissions() {
        // Being public, this can be called before the view exists, so it returns early when the
        // views aren't bound yet.
        if (rows == null || getContext() == null) {
            return;
        }

        add.setVisibility(allowed(R.id.nav_addpoints) ? View.VISIBLE : View.GONE);
        withdraw.setVisibility(allowed(R.id.nav_withdrawpoints) ? View.VISIBLE : View.GONE);

        // The rows are rebuilt from scratch so that repeated calls don't stack duplicate rows.
        rows.removeAllViews();
        if (allowed(R.id.nav_passbook)) {
            ActionRow.add(rows, R.drawable.ic_passbook, ActionRow.NAVY, getString(R.string.nav_passbook), x -> go(R.id.nav_passbook));
        }
        if (allowed(R.id.nav_transaction)) {
            ActionRow.add(rows, R.drawable.ic_receipt, ActionRow.DEEP_NAVY, getString(R.string.account_statement_2), x -> go(R.id.nav_transaction));
        }
        if (allowed(R.id.nav_bank)) {
            ActionRow.add(rows, R.drawable.ic_baseline_account_balance_24, ActionRow.BLUE, getString(R.string.bank_details), x -> go(R.id.nav_bank));
        }
        if (allowed(R.id.nav_winners)) {
            ActionRow.add(rows, R.drawable.ic_trophy, ActionRow.GOLD, getString(R.string.my_winning), x -> go(R.id.nav_winners));
        }
        // With no permitted row, the container is hidden; the money label below copies this
        // visibility.
        rows.setVisibility(rows.getChildCount() == 0 ? View.GONE : View.VISIBLE);

        if (panel != null) {
            panel.setPermissions(allowed(R.id.nav_addpoints), allowed(R.id.nav_passbook));
        }

        View label = getView() == null ? null : getView().findViewById(R.id.wallet_money_label);
        if (label != null) {
            label.setVisibility(rows.getVisibility());
        }

        // Redrawn because the wallet permission checked in showBalance may have changed.
        showBalance(settings.getString("wallet", "0"));
    }

    public void showBalance(String b) {
        if (amount == null) {
            return;
        }
        // Without the "wallet" permission, the amount is masked whatever value is passed in.
        if (!PermissionsCache.navAllowed("wallet")) {
            amount.setText("\u20B9 ••••");
            hint.setText(R.string.wallet_hidden);
            return;
        }
        amount.setText(GamesFragment.rupees(b == null ? "0" : b));
        hint.setText(R.string.wallet_hint);
    }

    private void loadBalance() {
        String umob = settings.getString("umob", "");
        String usessid = settings.getString("usessid", "");
        // With no stored credentials, the spinner is stopped and no request is sent.
        if (umob.isEmpty() || usessid.isEmpty()) {
            swipe.setRefreshing(false);
            return;
        }
        UrlFile.getInstance().getMyApi().getWallets(umob, usessid).enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<UserLogin> c, Response<UserLogin> r) {
                // A reply that arrives after the fragment is detached is dropped, since the views
                // and activity may be gone.
                if (!isAdded()) {
                    return;
                }
                swipe.setRefreshing(false);
                UserLogin u = r.body();
                // A reply counts as success only if it is non-null, has status "true" and carries
                // a wallet value; anything else leaves the cache and the display unchanged.
                if (u != null && "true".equals(u.getStatus()) && u.getWallet() != null) {
                    settings.edit().putString("wallet", u.getWallet()).apply();
                    showBalance(u.getWallet());
                    // The drawer label is looked up in the host activity and may be absent there.
                    android.widget.TextView nav = requireActivity().findViewById(R.id.all_wallet);
                    if (nav != null) {
                        nav.setText(GamesFragment.rupees(u.getWallet()));
                    }
                    if (userRefresh) {
                        userRefresh = false;
                        Haptics.confirm(swipe);
                    }
                } else {
                    // A refused reply also ends the pull, so a later load doesn't vibrate.
                    userRefresh = false;
                }
            }

            @Override
            public void onFailure(Call<UserLogin> c, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                swipe.setRefreshing(false);
                // A network failure also clears the pull flag, so a later successful load does not
                // vibrate.
                userRefresh = false;
            }
        });
    }
}
