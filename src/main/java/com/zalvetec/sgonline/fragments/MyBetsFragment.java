/*
 * Shows the signed-in user's bet history from the bid-history API, split into Open and Settled
 * tabs and filtered by game family and a 1, 7 or 30 day window, with a scrolling summary header
 * and an empty-state box. onViewCreated wires the views, restores the saved range and starts load,
 * which turns the response into Bet objects kept in all. After a load, rememberOpenMarkets, render
 * and checkNewWins run in that order. render rebuilds every visible list, count and label from all
 * plus the current filters, so any filter change only needs a render. A generation counter drops
 * stale responses. The static revealRequested flag and pendingCelebration carry win celebrations
 * across reloads, hiding and pausing.
 */
package com.zalvetec.sgonline.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.Celebration;
import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.Haptics;
import com.zalvetec.sgonline.LiveEvents;
import com.zalvetec.sgonline.MainNav;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ShimmerLayout;
import com.zalvetec.sgonline.adapters.AdapterMyBets;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.BidHistory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MyBetsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stored day window, read back in onViewCreated and written by the range menu.
     */
    private static final String PREF_RANGE = "mybets_range_v1";
    /**
     * Win keys recorded at the last win check; when the key is absent, the next check is treated
     * as the first look.
     */
    private static final String PREF_SEEN = "mybets_seen_wins_v1";

    private SwipeRefreshLayout swipe;
    private RecyclerView list;
    private ShimmerLayout skeleton;
    private View empty;
    private TextView emptyTitle;
    private TextView emptyBody;
    private TextView emptyAction;
    private TextView tabOpen;
    private TextView tabSettled;
    private TextView rangeChip;
    private LinearLayout gamesRow;

    private AdapterMyBets adapter;
    /**
     * Header row showing the totals for the current family and range; it sits ahead of the bet
     * adapter in the ConcatAdapter.
     */
    private AdapterMyBets.Summary summary;
    /** Unfiltered API result; every filter derives from this list. */
    private final List<AdapterMyBets.Bet> all = new ArrayList<>();
    /**
     * False shows the Open tab; render drops any bet whose isOpen() equals this flag.
     */
    private boolean settledTab = false;
    /**
     * Either "all" or one chip tag, compared against Bet.family in render.
     */
    private String family = "all";
    /**
     * Expected to be 1, 7 or 30; it drives rangeStart and the range labels.
     */
    private int rangeDays = 7;
    /**
     * Set after the first parsed response; until then the skeleton shows, tab labels carry no
     * counts and the empty box only shows for an error.
     */
    private boolean loadedOnce = false;
    /**
     * Set when a win check wants to celebrate but the panel is hidden or paused; cleared by
     * celebrate.
     */
    private boolean pendingCelebration = false;
    /**
     * Message for the empty box; render only shows it when all is empty.
     */
    private String loadError = null;
    /**
     * Each load takes the next value, and callbacks compare their captured copy. For example, a
     * refresh (g=1) followed by a live event (g=2) means a late reply to request 1 is ignored.
     */
    private int generation = 0;

    /**
     * One-shot flag set by {@link #requestWinReveal()} and consumed by the
     * next win check, which then celebrates any win on the list.
     */
    private static volatile boolean revealRequested = false;

    /**
     * Live events can arrive when the view is gone, so they reload only while the fragment is
     * attached and has a view.
     */
    final LiveEvents.Listener live = e -> {
        if (isAdded() && getView() != null) load(false);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_bets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipe = view.findViewById(R.id.mb_swipe);
        list = view.findViewById(R.id.mb_list);
        skeleton = view.findViewById(R.id.mb_skeleton);
        empty = view.findViewById(R.id.mb_empty);
        emptyTitle = view.findViewById(R.id.mb_empty_title);
        emptyBody = view.findViewById(R.id.mb_empty_body);
        emptyAction = view.findViewById(R.id.mb_empty_action);
        tabOpen = view.findViewById(R.id.mb_tab_open);
        tabSettled = view.findViewById(R.id.mb_tab_settled);
        rangeChip = view.findViewById(R.id.mb_range);
        gamesRow = view.findViewById(R.id.mb_games);

        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.ds_primary));
        swipe.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(requireContext(), R.color.ds_surface_high));
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AdapterMyBets();
        // The summary is the first adapter in the concat, so it scrolls with the list.
        summary = new AdapterMyBets.Summary();
        list.setAdapter(new ConcatAdapter(summary, adapter));

        tabOpen.setOnClickListener(v -> selectTab(false, true));
        tabSettled.setOnClickListener(v -> selectTab(true, true));
        // Search opens the full history screen.
        view.findViewById(R.id.mb_search).setOnClickListener(v -> openHistoryAll(v));

        // A stored value other than 1, 7 or 30 resets to 7; rangeStart would use the odd value,
        // while the labels would still read as seven days.
        rangeDays = prefs().getInt(PREF_RANGE, 7);
        if (rangeDays != 1 && rangeDays != 7 && rangeDays != 30) rangeDays = 7;
        rangeChip.setOnClickListener(this::showRangeMenu);
        buildGameChips();
        paintRange();
        // Paints both tabs and renders the empty state without a haptic or a scroll, before any
        // data exists.
        selectTab(false, false);

        // The first fetch; the skeleton shows because loadedOnce is still false.
        load(true);
    }

    // --- Game-family chips ---------------------------------------------------

    private void buildGameChips() {
        // Clearing first stops repeat calls from adding the chips twice.
        gamesRow.removeAllViews();
        // tags and labels are parallel arrays; index i pairs a filter key with its text.
        String[] tags = {"all", "main", "starline", "jackpot"};
        int[] labels = {R.string.filter_all, R.string.main_games,
                R.string.starline, R.string.jackpot};
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < tags.length; i++) {
            final String tag = tags[i];
            TextView chip = (TextView) inflater.inflate(R.layout.chip_filter, gamesRow, false);
            chip.setText(labels[i]);
            // The tag lets selectFamily find the chosen chip among the row's children.
            chip.setTag(tag);
            chip.setSelected(tag.equals(family));
            chip.setOnClickListener(v -> selectFamily(tag, v));
            gamesRow.addView(chip);
        }
    }

    void selectFamily(String tag, View v) {
        // Tapping the chip that is already selected gives no haptic and no re-render.
        if (tag.equals(family)) return;
        Haptics.tick(v);
        family = tag;
        for (int i = 0; i < gamesRow.getChildCount(); i++) {
            View c = gamesRow.getChildAt(i);
            c.setSelected(tag.equals(c.getTag()));
        }
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden panels stay unregistered, so only the shown panel reloads on live events.
        if (!isHidden()) setLive(true);
        // A pending win reveal triggers a reload once data has been shown.
        if (revealRequested && loadedOnce && !isHidden()) load(false);
        // A celebration deferred while paused runs once the shown panel resumes.
        if (pendingCelebration && !isHidden()) celebrate();
    }

    /** Asks the next win check to celebrate any win on the list. */
    public static void requestWinReveal() {
        // Static and volatile so it can be set while no instance exists; checkNewWins reads and
        // clears it.
        revealRequested = true;
    }

    @Override
    public void onPause() {
        // Unregisters before the superclass pause so no event reloads a paused panel.
        setLive(false);
        super.onPause();
    }

    /** Live events reload the list while the panel is visible. */
    private void setLive(boolean on) {
        if (on) LiveEvents.register(MainNav.MY_BETS, live);
        else LiveEvents.unregister(MainNav.MY_BETS, live);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Registers only when the panel is both shown and resumed.
        setLive(!hidden && isResumed());
        if (!hidden) {
            // Each time the panel is shown again, it refetches without the skeleton.
            load(false);
            if (pendingCelebration) celebrate();
        }
    }

    @Override
    public void onRefresh() {
        load(false);
    }

    private void load(final boolean initial) {
        // No context means the fragment is detached, so prefs() would throw.
        if (getContext() == null) return;
        SharedPreferences prefs = prefs();
        // Login values are read from the same preferences file that prefs() opens.
        final String mobile = prefs.getString("umob", "");
        final String session = prefs.getString("usessid", "");
        // Without a login it stops the spinner and leaves all and the view unchanged.
        if (mobile.isEmpty() || session.isEmpty()) {
            swipe.setRefreshing(false);
            return;
        }
        final int g = ++generation;
        // Only before the first success does a load swap the list for the skeleton; later reloads
        // keep the current list on screen.
        if (!loadedOnce) {
            skeleton.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
        UrlFile.getInstance().getMyApi().getBidHis(mobile, session)
                .enqueue(new Callback<List<BidHistory>>() {
                            @Override
                            public void onResponse(Call<List<BidHistory>> call,
                                    Response<List<BidHistory>> response) {
                                // A stale or detached callback returns early and leaves the
                                // spinner to the newer request.
                                if (g != generation || !isAdded()) return;
                                swipe.setRefreshing(false);
                                skeleton.setVisibility(View.GONE);
                                List<BidHistory> body = response.body();
                                // With no body (Retrofit gives null for a non-2xx reply), the old
                                // list is kept and the error shows only if nothing is loaded.
                                if (body == null) {
                                    loadError = ApiError.message(getContext(), null);
                                    render();
                                    return;
                                }
                                List<AdapterMyBets.Bet> fresh = new ArrayList<>();
                                loadError = null;
                                // Parsing stops at the first entry whose status is "false".
                                // Entries before it are kept. Its message becomes the error unless
                                // it mentions "no records", and null entries are skipped. The
                                // response index is passed to Bet.from.
                                for (int i = 0; i < body.size(); i++) {
                                    BidHistory b = body.get(i);
                                    if (b == null) continue;
                                    if ("false".equals(b.getStatus())) {
                                        String message = b.getMessage();
                                        // A "no records" message is not an error.
                                        if (message != null
                                                && !message.toLowerCase(Locale.ROOT)
                                                .contains("no records")) {
                                            loadError = message;
                                        }
                                        break;
                                    }
                                    fresh.add(AdapterMyBets.Bet.from(i, b));
                                }
                                // Bets are held and shown in the reverse of the response order.
                                Collections.reverse(fresh);
                                // all is replaced only after parsing finishes, so render never
                                // sees a half-built list.
                                all.clear();
                                all.addAll(fresh);
                                loadedOnce = true;
                                // Open-bet markets are recorded before the win check, and that
                                // check may switch tabs and render again.
                                rememberOpenMarkets();
                                render();
                                checkNewWins();
                            }

                            @Override
                            public void onFailure(Call<List<BidHistory>> call, Throwable t) {
                                if (g != generation || !isAdded()) return;
                                swipe.setRefreshing(false);
                                skeleton.setVisibility(View.GONE);
                                // On a network failure with data already loaded, the list stays
                                // and no error is set.
                                if (all.isEmpty()) {
                                    loadError = ApiError.message(getContext(), t);
                                    render();
                                }
                            }
                        }
                );
    }

    // --- Tabs & filtering --------------------------------------------------

    void selectTab(boolean settled, boolean userTapped) {
        // A haptic plays only when a tap actually changes the tab.
        if (userTapped && settled != settledTab) {
            Haptics.tick(settled ? tabSettled : tabOpen);
        }
        settledTab = settled;
        paintTab(tabOpen, !settled);
        paintTab(tabSettled, settled);
        render();
        // Position 0 is the summary row, so a tap scrolls back to the header.
        if (userTapped) list.scrollToPosition(0);
    }

    private void paintTab(TextView v, boolean on) {
        // A resource id of 0 removes the background from the inactive tab.
        v.setBackgroundResource(on ? R.drawable.ds_track_on : 0);
        v.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.ds_on_primary : R.color.ds_on_surface_variant));
        v.setSelected(on);
    }

    /**
     * Returns local midnight today minus rangeDays-1 days. With 7 on a Wednesday, that is midnight
     * of the previous Thursday; with 1, it is today's midnight.
     */
    private long rangeStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, -(rangeDays - 1));
        return c.getTimeInMillis();
    }

    /**
     * Collects one key per market that has an open bet. All starline bets share one fixed key and
     * all jackpot bets share another, while other bets are keyed by LiveEvents.marketKey of
     * rawGame. The set removes duplicates.
     */
    private void rememberOpenMarkets() {
        Set<String> keys = new HashSet<>();
        for (AdapterMyBets.Bet b : all) {
            if (!b.isOpen()) continue;
            if ("starline".equals(b.family)) keys.add("#starline");
            else if ("jackpot".equals(b.family)) keys.add("#jackpot");
            else keys.add(LiveEvents.marketKey(b.rawGame));
        }
        if (getContext() != null) LiveEvents.rememberOpenBets(getContext(), keys);
    }

    private void render() {
        // Before onViewCreated, the adapter is null, and after detach there is no context, so
        // render does nothing.
        if (adapter == null || getContext() == null) return;
        long floor = rangeStart();
        List<AdapterMyBets.Bet> scoped = new ArrayList<>();
        for (AdapterMyBets.Bet b : all) {
            if (!"all".equals(family) && !family.equals(b.family)) continue;
            // Bets with no timestamp (at of 0 or less) are never dropped by the range filter.
            if (b.at > 0 && b.at < floor) continue;
            scoped.add(b);
        }

        int open = 0;
        int settled = 0;
        int wins = 0;
        double staked = 0;
        double won = 0;
        List<AdapterMyBets.Bet> visible = new ArrayList<>();
        // Totals cover both tabs within the family and range. Stakes include open bets, and wins
        // count only settled winners. For example, 3 open and 5 settled bets with 2 wins gives tab
        // counts 3 and 5 and a summary of "2/5".
        for (AdapterMyBets.Bet b : scoped) {
            staked += b.amount;
            if (b.isOpen()) open++;
            else settled++;
            if (b.isWin()) {
                wins++;
                won += b.winAmount;
            }
            if (b.isOpen() == settledTab) continue;
            visible.add(b);
        }

        // Before the first load, the tab labels carry no counts, since zero would be misleading.
        tabOpen.setText(loadedOnce
                ? getString(R.string.mb_tab_open, open) : getString(R.string.chip_open));
        tabSettled.setText(loadedOnce
                ? getString(R.string.mb_tab_settled, settled)
                : getString(R.string.mb_settled_plain));
        tabOpen.setContentDescription(getString(R.string.cd_mb_tab_open, open));
        tabSettled.setContentDescription(getString(R.string.cd_mb_tab_settled, settled));

        int rangeWord = rangeDays == 1 ? R.string.range_today
                : rangeDays == 30 ? R.string.last_30_days : R.string.last_7_days;
        // The header hides until a load finishes and while the filters leave nothing.
        summary.set(loadedOnce && !scoped.isEmpty(),
                getString(R.string.mb_total_bet_in, getString(rangeWord)),
                "₹" + WalletActivityPanel.money(staked),
                "₹" + WalletActivityPanel.money(won), wins + "/" + settled,
                getString(R.string.cd_mb_summary, getString(rangeWord),
                        WalletActivityPanel.money(staked), WalletActivityPanel.money(won),
                        wins, settled));

        adapter.submitList(visible);

        // Until the first load is done, the empty box only shows for an error.
        if (!loadedOnce && loadError == null) {
            empty.setVisibility(View.GONE);
            return;
        }
        boolean nothing = visible.isEmpty();
        empty.setVisibility(nothing ? View.VISIBLE : View.GONE);
        if (!nothing) return;
        emptyAction.setVisibility(View.GONE);
        // The error box replaces the list only when nothing was ever loaded; with data present, a
        // failed reload falls through to the ordinary empty text.
        if (loadError != null && all.isEmpty()) {
            emptyTitle.setText(R.string.mb_empty_error_title);
            emptyBody.setText(loadError);
            emptyAction.setText(R.string.retry);
            emptyAction.setVisibility(View.VISIBLE);
            emptyAction.setOnClickListener(this::retryFromEmpty);
            return;
        }
        // Data exists but the family or range filter removed all of it.
        if (scoped.isEmpty() && !all.isEmpty()) {
            emptyTitle.setText(R.string.mb_empty_range_title);
            emptyBody.setText(R.string.mb_empty_range_body);
            return;
        }
        emptyTitle.setText(settledTab
                ? R.string.mb_empty_settled_title : R.string.mb_empty_open_title);
        emptyBody.setText(settledTab
                ? R.string.mb_empty_settled_body : R.string.mb_empty_open_body);
        // Only the Open tab's empty state offers a play action.
        if (!settledTab) {
            emptyAction.setText(R.string.play_now);
            emptyAction.setVisibility(View.VISIBLE);
            emptyAction.setOnClickListener(this::goHome);
        }
    }

    void retryFromEmpty(View v) {
        // The spinner is turned on by hand because no swipe started this load.
        swipe.setRefreshing(true);
        load(false);
    }

    void goHome(View v) {
        MainNav.go(getActivity(), MainNav.HOME);
    }

    void openHistoryAll(View v) {
        // It navigates only when hosted by DrawerActivity; in other hosts, the tap does nothing.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getActivity()).displaySelectedScreen(R.id.nav_history_all);
        }
    }

    void showRangeMenu(View anchor) {
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        // Each item id equals its day count and is read back as rangeDays.
        menu.getMenu().add(0, 1, 0, R.string.range_today);
        menu.getMenu().add(0, 7, 1, R.string.last_7_days);
        menu.getMenu().add(0, 30, 2, R.string.last_30_days);
        menu.setOnMenuItemClickListener(item -> {
            Haptics.tick(anchor);
            rangeDays = item.getItemId();
            // Saved so onViewCreated restores the choice next time.
            prefs().edit().putInt(PREF_RANGE, rangeDays).apply();
            paintRange();
            render();
            return true;
        });
        menu.show();
    }

    private void paintRange() {
        int word = rangeDays == 1 ? R.string.range_today
                : rangeDays == 30 ? R.string.last_30_days : R.string.last_7_days;
        rangeChip.setText(word);
        // The range chip always shows as selected, since one range is always active.
        rangeChip.setSelected(true);
        rangeChip.setContentDescription(getString(R.string.cd_range_chip, getString(word)));
    }

    // --- Wins & celebration -------------------------------------------------

    private void checkNewWins() {
        SharedPreferences p = prefs();
        // When the key has never been stored, the first check records existing wins without
        // celebrating them.
        boolean firstLook = !p.contains(PREF_SEEN);
        // The stored set is copied before use so it is not changed in place.
        Set<String> seen = new HashSet<>(p.getStringSet(PREF_SEEN, new HashSet<>()));
        boolean fresh = false;
        Set<String> now = new HashSet<>();
        for (AdapterMyBets.Bet b : all) {
            if (!b.isWin()) continue;
            now.add(b.winKey());
            if (!seen.contains(b.winKey())) fresh = true;
        }
        // The current wins replace the seen set, so wins missing from a later response are
        // forgotten. Writing it also ends the first-look state.
        p.edit().putStringSet(PREF_SEEN, now).apply();
        boolean reveal = revealRequested;
        // The reveal request is used up by this check even when no win exists.
        revealRequested = false;
        // New wins only count once a seen-set has been stored before; a
        // requested reveal celebrates any win.
        if ((fresh && !firstLook) || (reveal && !now.isEmpty())) {
            // Switches to the Settled tab, where wins are listed, without a haptic or a scroll.
            if (!settledTab) selectTab(true, false);
            // If the panel is hidden or paused, the celebration waits until the panel is shown and
            // resumed again.
            if (!isHidden() && isResumed()) celebrate();
            else pendingCelebration = true;
        }
    }

    private void celebrate() {
        // The flag is cleared first so a later resume or show does not replay the celebration.
        pendingCelebration = false;
        if (getView() != null) Haptics.confirm(getView());
        Celebration.burst(getActivity(), R.raw.lottie_win);
        adapter.flashWins(list);
    }

    private SharedPreferences prefs() {
        Context c = requireContext();
        // The file name matches the app's default shared preferences, which also hold the login
        // keys read in load.
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

}
