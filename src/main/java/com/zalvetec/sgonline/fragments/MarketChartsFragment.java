/*
 * Loads three lists in parallel through Retrofit, keeps them in fields, and renders the selected
 * tab's list into a LinearLayout filtered by the search box. loadAll bumps a generation counter
 * and shares a pending count of three among the callbacks. Each callback ignores itself if a newer
 * load has started, and the last one to finish stops the spinner and redraws once. Tab switches
 * and search edits redraw from the cached lists without refetching, while live events and pull to
 * refresh reload everything.
 */
package com.zalvetec.sgonline.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.ChartActivity;
import com.zalvetec.sgonline.Haptics;
import com.zalvetec.sgonline.LiveEvents;
import com.zalvetec.sgonline.MainNav;
import com.zalvetec.sgonline.PermissionsCache;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Games;
import com.zalvetec.sgonline.api.response.KgGames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Market charts screen with three tabs: main markets, starline slots and
 * jackpot slots.
 *
 *   • Main — a row offers two links: a jodi chart and a panel chart.
 *   • Star ("ks") / Jackpot ("ab") — one link per row, opening the panel chart
 *     of that slot.
 *
 * Rows are filtered through PermissionsCache. Every link opens ChartActivity.
 */
public class MarketChartsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * There is no range check: selectTab(5) would highlight no tab and draw the jackpot list,
     * since draw treats every value other than main and star as jackpot.
     */
    public static final int TAB_MAIN = 0, TAB_STAR = 1, TAB_JACK = 2;
    private int tab = TAB_MAIN;

    private LinearLayout list;
    private TextView status, tabMain, tabStar, tabJack;
    private EditText search;
    private SwipeRefreshLayout swipe;
    /**
     * True from a swipe gesture until the load it started finishes; done uses it to play the
     * confirm haptic once and then clears it.
     */
    private boolean userRefresh = false;
    /** Set when a request of the current load failed: an empty list then reads mc_load_failed. */
    private boolean failed = false;
    /**
     * Incremented by each loadAll. Callbacks capture the value and drop their result if it no
     * longer matches, so a slow response from an older load cannot overwrite lists from a newer
     * one.
     */
    private int loadGen = 0;

    /**
     * Cached results read by draw; they outlive tab switches, so switching needs no new request.
     */
    private final List<KgGames> mainMarkets = new ArrayList<>();
    private final List<Games> starSlots = new ArrayList<>();
    private final List<Games> jackSlots = new ArrayList<>();

    // Reloads all lists when a charts live event arrives.
    final LiveEvents.Listener live = e -> {
        // Skips the reload without a view, since loadAll writes to status straight away.
        if (isAdded() && getView() != null) loadAll();
    };
    private void setLive(boolean on) {
        if (on) LiveEvents.register(MainNav.CHARTS, live);
        else LiveEvents.unregister(MainNav.CHARTS, live);
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market_charts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.mc_list);
        status = view.findViewById(R.id.mc_status);
        search = view.findViewById(R.id.mc_search);
        swipe = view.findViewById(R.id.mc_swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.ds_primary));
        swipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.ds_surface_high));

        tabMain = view.findViewById(R.id.mc_tab_main);
        tabStar = view.findViewById(R.id.mc_tab_star);
        tabJack = view.findViewById(R.id.mc_tab_jack);
        tabMain.setOnClickListener(v -> selectTab(TAB_MAIN));
        tabStar.setOnClickListener(v -> selectTab(TAB_STAR));
        tabJack.setOnClickListener(v -> selectTab(TAB_JACK));

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { draw(); }
        });

        // Initialised before loadAll, whose callbacks query marketAllowed and navAllowed.
        PermissionsCache.init(requireContext());
        paintTabs();
        loadAll();
    }

    @Override public void onResume() {
        super.onResume();
        // Live updates run only while the fragment is both resumed and visible; onPause and
        // onHiddenChanged keep that pairing.
        if (!isHidden()) { setLive(true); consumeTabRequest(); }
    }
    @Override public void onPause() { setLive(false); super.onPause(); }
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isResumed stops a show that happens while paused from registering the listener.
        setLive(!hidden && isResumed());
        if (!hidden) consumeTabRequest();   // apply a pending tab request
    }

    @Override
    public void onRefresh() {
        // Marks this load as user-started so done plays the confirm haptic.
        userRefresh = true;
        loadAll();
    }

    // Tab to select the next time the fragment is resumed or shown; used once.
    private static volatile int requestedTab = -1;
    /**
     * Can be called before this fragment has a view; the value waits in the static field until
     * consumeTabRequest runs on the next resume or show.
     */
    public static void requestTab(int tab) { requestedTab = tab; }

    private void consumeTabRequest() {
        int t = requestedTab;
        // -1 means no request. Without a view, the request stays pending rather than being
        // dropped.
        if (t >= 0 && tabMain != null) {
            // Cleared before selecting so the request applies only once.
            requestedTab = -1;
            selectTab(t);
        }
    }

    void selectTab(int t) {
        // Re-selecting the current tab does nothing and keeps the search text.
        if (tab == t) return;
        tab = t;
        Haptics.tick(tabMain);
        // Clearing the search triggers the TextWatcher's draw; tab is already updated, so that
        // draw uses the new tab.
        search.setText("");
        paintTabs();
        draw();
    }

    private void paintTabs() {
        paintTab(tabMain, tab == TAB_MAIN);
        paintTab(tabStar, tab == TAB_STAR);
        paintTab(tabJack, tab == TAB_JACK);
    }

    private void paintTab(TextView tv, boolean on) {
        // Resource id 0 removes the background from inactive tabs.
        tv.setBackgroundResource(on ? R.drawable.ds_track_on : 0);
        tv.setTextColor(on ? Color.WHITE
                : ContextCompat.getColor(tv.getContext(), R.color.ds_on_surface_variant));
        tv.setSelected(on);
    }

    /** Fetch all three lists, then repaint once. A generation guard drops stragglers. */
    private void loadAll() {
        status.setText("…");
        final int gen = ++loadGen;
        // Reset per load and set by any failure callback; a later success does not clear it, so it
        // reports whether any of the three requests failed.
        failed = false;
        // An array so the anonymous callbacks share one counter, starting at one per request; done
        // redraws when it reaches zero.
        final int[] pending = {3};

        UrlFile.getInstance().getMyApi().getKgGames().enqueue(new Callback<List<KgGames>>() {
            @Override public void onResponse(Call<List<KgGames>> call, Response<List<KgGames>> response) {
                // A superseded load returns without calling done, so its counter never reaches
                // zero and only the newest load redraws.
                if (gen != loadGen) return;
                mainMarkets.clear();
                // Retrofit gives a null body for an unsuccessful HTTP status. That leaves the list
                // empty without setting failed, so the tab reads mc_none.
                List<KgGames> all = response.body();
                if (all != null) {
                    for (KgGames g : all) {
                        // Only markets the user is allowed to see are listed.
                        if (g.getId() != null && PermissionsCache.marketAllowed(g.getId()))
                            mainMarkets.add(g);
                    }
                }
                done(pending, gen);
            }

            // A transport failure keeps the previous mainMarkets contents but still counts down,
            // so the other lists can render.
            @Override public void onFailure(Call<List<KgGames>> call, Throwable t) { failed = true; done(pending, gen); }
        });

        // The three requests are enqueued back to back and may complete in any order.
        loadSlots(UrlFile.getInstance().getMyApi().getGamesStar(), starSlots, pending, gen, "starline");
        loadSlots(UrlFile.getInstance().getMyApi().getGamesNames(), jackSlots, pending, gen, "jackpot");
    }

    /**
     * Shared callback for both slot lists. target is the field to refill and navKey gates the
     * whole list, unlike the main list, which is filtered per market.
     */
    private void loadSlots(Call<List<Games>> call, final List<Games> target, final int[] pending, final int gen,
                           final String navKey) {
        call.enqueue(new Callback<List<Games>>() {
            @Override public void onResponse(Call<List<Games>> c, Response<List<Games>> response) {
                if (gen != loadGen) return;
                // Cleared even when navigation is refused, so the tab empties on the next load.
                target.clear();
                // Slots are only listed when the tab's navigation is allowed.
                if (PermissionsCache.navAllowed(navKey)) {
                    List<Games> all = response.body();
                    if (all != null) target.addAll(all);
                }
                done(pending, gen);
            }

            @Override public void onFailure(Call<List<Games>> c, Throwable t) { failed = true; done(pending, gen); }
        });
    }

    /**
     * Order matters: stale check, then countdown, then view check. A callback arriving after the
     * view is gone still counts down but draws nothing.
     */
    private void done(int[] pending, int gen) {
        if (gen != loadGen) return;
        if (--pending[0] > 0) return;
        if (!isAdded() || getView() == null) return;
        swipe.setRefreshing(false);
        if (userRefresh) {
            userRefresh = false;
            Haptics.confirm(swipe);
        }
        draw();
    }

    /**
     * Rebuilds every row on each call. q is the trimmed, lowercased search, matched as a substring
     * of the market name on the main tab or of the slot time on the others.
     */
    private void draw() {
        // list is null before onViewCreated, and callbacks may arrive after detachment.
        if (!isAdded() || list == null) return;
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        list.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(requireContext());
        // total counts the cached list and shown the matching rows, so the status can tell an
        // empty list from an empty search.
        int shown = 0;
        int total = 0;

        if (tab == TAB_MAIN) {
            total = mainMarkets.size();
            for (KgGames g : mainMarkets) {
                String name = g.displayName();
                if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)) continue;
                shown++;
                // Joins the result as open-jodi-close: opan 123, odigi 6, cdigi 8 and cpan 350
                // give 123-68-350. Missing parts become empty, giving -- when all are null.
                String result = safe(g.getOpan()) + "-" + safe(g.getOdigi())
                        + safe(g.getCdigi()) + "-" + safe(g.getCpan());
                list.addView(mainRow(inf, name, result, g.getId()));
            }
        } else {
            List<Games> src = tab == TAB_STAR ? starSlots : jackSlots;
            String fam = getString(tab == TAB_STAR ? R.string.starline : R.string.jackpot);
            // Mode passed to ChartActivity; main rows use kg instead.
            String mode = tab == TAB_STAR ? "ks" : "ab";
            total = src.size();
            for (Games g : src) {
                String time = safe(g.getGtym());
                if (!q.isEmpty() && !time.toLowerCase(Locale.ROOT).contains(q)) continue;
                shown++;
                // Label is the localized family name, two spaces, then the slot time.
                list.addView(slotRow(inf, fam + "  " + time, g.getOid(), mode));
            }
        }

        // With total 0, shows mc_load_failed if any request of this load failed, even one for
        // another tab, else mc_none. Rows present but none matching show mc_no_match; otherwise it
        // shows the plural count of shown rows.
        status.setText(total == 0 ? getString(failed ? R.string.mc_load_failed : R.string.mc_none)
                : shown == 0 ? getString(R.string.mc_no_match)
                : getResources().getQuantityString(R.plurals.mc_count, shown, shown));
    }

    /**
     * Two buttons open the same market id with mode kg, differing only in chart view.
     */
    private View mainRow(LayoutInflater inf, String name, String result, final String id) {
        // Inflated against list without attaching, so it gets list's layout params; the caller
        // adds it.
        View v = inf.inflate(R.layout.row_market_chart, list, false);
        ((TextView) v.findViewById(R.id.mcr_name)).setText(name);
        ((TextView) v.findViewById(R.id.mcr_result)).setText(result);
        v.findViewById(R.id.mcr_jodi).setOnClickListener(b -> open(id, name, "kg", "jodi"));
        v.findViewById(R.id.mcr_panel).setOnClickListener(b -> open(id, name, "kg", "panel"));
        return v;
    }

    private View slotRow(LayoutInflater inf, String label, final String oid, final String mode) {
        View v = inf.inflate(R.layout.row_market_slot, list, false);
        ((TextView) v.findViewById(R.id.mcs_name)).setText(label);
        // The whole row is clickable, and slot rows only offer the panel view.
        v.setOnClickListener(b -> open(oid, label, mode, "panel"));
        return v;
    }

    /**
     * A null slot time becomes empty, so any non-empty search drops that slot.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    // Opens ChartActivity for the given market, mode and chart view.
    void open(String oid, String name, String mode, String view) {
        // A reader of this intent must use these four extra keys.
        Intent i = new Intent(requireContext(), ChartActivity.class);
        i.putExtra("chart_oid", oid);
        i.putExtra("chart_name", name);
        i.putExtra("chart_mode", mode);
        i.putExtra("chart_view", view);
        startActivity(i);
    }
}
