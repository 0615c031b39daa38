/*
 * Checks the history screens against the in-process backend, which settles the bids. Each test
 * signs in the player, places bids through the app's own API while moving the backend's clock,
 * then opens DrawerActivity at a section and checks the rendered rows. The backend's clock, not
 * the phone's, decides which day a bid falls on and whether its result is declared, so moving it
 * past a draw time settles the bids. Helpers lay lists out tall enough to hold every row and join
 * visible texts with "|". They also read started intents to check share and chart launches.
 * Failures are simulated by making a backend route drop the connection.
 */
package com.zalvetec.sgonline;

import static com.zalvetec.sgonline.BackendRule.layOut;
import static com.zalvetec.sgonline.BackendRule.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.MyPermissions;
import com.zalvetec.sgonline.backend.Backend;
import com.zalvetec.sgonline.fragments.*;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** My bets, bid history, winners, charts, notices and rates against the stand-in, which settles the bids. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The player's number, used to sign in and as the owner of every bid.
     */
    private static final String RAVI = "9876543210";

    @Rule public BackendRule rule = new BackendRule();

    @Before
    public void setUp() {
        rule.signIn(RAVI);
        // An empty permissions object is cached, so no market or section is hidden unless a test
        // sets its own.
        PermissionsCache.set(rule.app(), new MyPermissions());
        at(0, "08:00");
    }

    @After
    public void tearDown() {
        // Clears the cached permissions so a later test does not inherit them.
        PermissionsCache.set(rule.app(), null);
    }

    /** Puts the stand-in's clock at this IST time, days ago (the phone keeps its own clock). */
    private void at(int daysAgo, String time) {
        // A fixed clock does not move by itself, so time passes only through at() or bid(); for
        // example, at(3, "08:00") puts the backend at 08:00 IST three days back.
        rule.backend.clock = Clock.fixed(LocalDate.now(Backend.IST).minusDays(daysAgo).atTime(LocalTime.parse(time))
                .atZone(Backend.IST).toInstant(), Backend.IST);
    }

    /** Places a bid through the app's API: at "kg1" (market 1), "ks11" (Starline slot 11) or "ab21" (Jackpot slot 21). */
    private void bid(String at, String code, String number) throws Exception {
        // The fields str1 to str6 carry the market code, number, game-type code, 10 points, the
        // player and a session value, in that order.
        String json = String.format("[{\"str1\":\"%s\",\"str2\":\"%s\",\"str3\":\"%s\",\"str4\":\"10\",\"str5\":\"%s\","
                + "\"str6\":\"test-session\"}]", at, number, code, RAVI);
        assertEquals("true", UrlFile.getInstance().getMyApi().gamesDelete(json).execute().body().getStatus());
        // Offsetting a fixed clock gives another fixed clock one minute later, so bids keep a
        // distinct order in time.
        rule.backend.clock = Clock.offset(rule.backend.clock, Duration.ofMinutes(1)); // the next bid is a minute later
    }

    private DrawerActivity open(String open) {
        // The "open" extra selects which drawer section shows first.
        return Robolectric.buildActivity(DrawerActivity.class, new Intent(rule.app(), DrawerActivity.class)
                .putExtra("open", open)).setup().get();
    }

    private static Fragment fragment(FragmentActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The list's rows after a layout pass tall enough for all of them. */
    private static List<View> rows(ViewGroup list) {
        // 6000 px is tall enough for the list to lay out every row, so child views match adapter
        // positions.
        layOut(list, 6000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    private static String texts(View root, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            View v = root.findViewById(id);
            // An id not found in the view adds nothing, and a hidden one adds "-"; for example, a
            // visible "12" and a gone win give "12|-".
            if (v != null) s.append(s.length() == 0 ? "" : "|").append(v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() : "-");
        }
        return s.toString();
    }

    private static String day(int daysAgo) {
        // Formats in IST as dd-MM-yyyy, the form used for dates on the rows and charts.
        return LocalDate.now(Backend.IST).minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    /** The shared image of the next screen started, which must be the share sheet. */
    private static void shared(Activity a, String text) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
    }

    // ── My bets and bid history ──

    @Test
    public void myBetsShowsTheStandInsSettlementAndCelebratesANewWin() throws Exception {
        bid("kg1", "3", "1");  // open digit of 128: won, 10 × 9.5
        bid("kg1", "4", "12"); // jodi 11: lost
        DrawerActivity a = open("history");
        MyBetsFragment f = (MyBetsFragment) fragment(a, "tab:" + MainNav.MY_BETS);
        TextView open = a.findViewById(R.id.mb_tab_open), settled = a.findViewById(R.id.mb_tab_settled);
        // Waits for both bids to show on the Open tab before checking the stored set of markets
        // with open bets.
        rule.await(() -> "Open (2)".contentEquals(open.getText()));
        assertEquals(Collections.singleton("MORNING STAR"),
                PreferenceManager.getDefaultSharedPreferences(rule.app()).getStringSet("live_open_bet_markets_v1", null));

        // Moving to 23:00 and refreshing makes the backend declare and settle both bids.
        at(0, "23:00");
        f.onRefresh();
        rule.await(() -> "Settled (2)".contentEquals(settled.getText()));
        // A new win switches to the Settled tab and adds an animation as the top child of the
        // content view.
        assertTrue(settled.isSelected());
        ViewGroup content = a.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof LottieAnimationView);
        List<View> rows = rows(a.findViewById(R.id.mb_list));
        // Row 0 is the summary: ₹20 staked on two bids, ₹95 won and 1 of 2 won; the bet rows
        // follow newest first.
        assertEquals("Total bet · Last 7 days|₹20|₹95|1/2", texts(rows.get(0), R.id.mbs_bet_label, R.id.mbs_bet, R.id.mbs_won, R.id.mbs_count));
        assertEquals("Morning Star|Jodi|12|₹10|Lost|—", texts(rows.get(1), R.id.mb_title, R.id.mb_type, R.id.mb_number,
                R.id.mb_amount, R.id.mb_pill, R.id.mb_win));
        assertEquals("Morning Star|Open · Single Digit|1|₹10|Won|₹95", texts(rows.get(2), R.id.mb_title, R.id.mb_type,
                R.id.mb_number, R.id.mb_amount, R.id.mb_pill, R.id.mb_win));
        // 1000 minus two 10-point bids is 980, and the ₹95 win brings the wallet to 1075.
        assertEquals(1075, rule.backend.users.get(RAVI).wallet, 0);
        // The set of markets with open bets is emptied once nothing is open.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(rule.app()).getStringSet("live_open_bet_markets_v1", null).isEmpty());

        a.findViewById(R.id.mb_search).performClick();
        assertTrue(fragment(a, "screen:" + R.id.nav_history_all) instanceof BidHistoryFragment);
    }

    @Test
    public void myBetsRebindsARowWhoseBetNowHasAnotherNumber() throws Exception {
        bid("kg1", "3", "1");
        // Going back to 08:00 puts the second bid in the same minute as the first, so the two
        // differ only by number.
        at(0, "08:00");
        bid("kg1", "3", "2"); // the same minute, market, type and points
        DrawerActivity a = open("history");
        TextView open = a.findViewById(R.id.mb_tab_open);
        rule.await(() -> "Open (2)".contentEquals(open.getText()));
        rows(a.findViewById(R.id.mb_list));
        // After the server drops the first bid, the row at the same position must rebind and show
        // the remaining bet's number.
        rule.backend.bids.remove(0); // the server drops the first; the second takes its place
        ((MyBetsFragment) fragment(a, "tab:" + MainNav.MY_BETS)).onRefresh();
        RecyclerView list = a.findViewById(R.id.mb_list);
        rule.await(() -> "Open (1)".contentEquals(open.getText()) && list.getAdapter().getItemCount() == 2);
        assertEquals("2", texts(rows(list).get(1), R.id.mb_number));
    }

    @Test
    public void myBetsFiltersByTabFamilyAndRange() throws Exception {
        bid("kg1", "3", "1");
        bid("ks11", "3", "5");  // Starline 140: digit 5, won
        bid("ab21", "4", "45"); // Jackpot 45, won
        at(3, "08:00");
        bid("kg1", "5", "128"); // no result that day: stays open
        at(20, "08:00");
        bid("kg1", "3", "2");
        at(0, "23:00");
        DrawerActivity a = open("history");
        TextView open = a.findViewById(R.id.mb_tab_open), settled = a.findViewById(R.id.mb_tab_settled);
        // The default range leaves out the bid from 20 days ago, so only the three settled bids
        // and the one still open from 3 days ago are counted.
        rule.await(() -> "Settled (3)".contentEquals(settled.getText()));
        assertEquals("Open (1)", open.getText().toString());
        ViewGroup chips = a.findViewById(R.id.mb_games);
        // Chip 2 filters to Starline; chip 0 clears the filter again.
        chips.getChildAt(2).performClick(); // Starline
        assertEquals("Open (0) Settled (1)", open.getText() + " " + settled.getText());
        chips.getChildAt(0).performClick();
        // Last 30 days brings in the 20-day-old bid, which is still open, and the choice is saved
        // as 30.
        range(a, 2); // Last 30 days
        assertEquals("Open (2)", open.getText().toString());
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(rule.app()).getInt("mybets_range_v1", 0));
        // Today leaves no open bid, so the Open tab shows its empty state.
        range(a, 0); // Today
        assertEquals("Open (0) Settled (3)", open.getText() + " " + settled.getText());
        assertEquals(a.getString(R.string.mb_empty_open_title), text(a.findViewById(R.id.mb_empty), R.id.mb_empty_title));
        settled.performClick();
        RecyclerView list = a.findViewById(R.id.mb_list);
        // Four items: the summary and the three bids settled today.
        rule.await(() -> list.getAdapter().getItemCount() == 4);
        List<View> rows = rows(list);
        // The Jackpot bid was placed after the Starline bid, so it sits above it in the
        // newest-first order.
        assertEquals("Jackpot · 11:00 AM|Jackpot · Jodi|45|Won", texts(rows.get(1), R.id.mb_title, R.id.mb_type,
                R.id.mb_number, R.id.mb_pill));
        assertEquals("Starline · 10:00 AM|Starline · Single Digit|5|Won", texts(rows.get(2), R.id.mb_title, R.id.mb_type,
                R.id.mb_number, R.id.mb_pill));
    }

    /** Picks the range menu's item at this position (Today, Last 7 days, Last 30 days). */
    private static void range(Activity a, int item) {
        a.findViewById(R.id.mb_range).performClick();
        // The range menu opens as a popup in its own window, so the last window added holds the
        // menu's ListView.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        menu.performItemClick(null, item, 0);
    }

    private static <T> T find(View v, Class<T> c) {
        // Depth-first, this returns the first view of the class, or null if there is none.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void bidHistoryShowsEveryBidWithItsResultAndFindsThemBySearch() throws Exception {
        bid("kg1", "8", "1");       // close digit of 470: won
        bid("kg1", "21", "128-2");  // half sangam 128-1: lost
        bid("ks12", "5", "369");    // Starline 01:00 PM, declared later
        // At 11:00 the Starline 01:00 PM draw is not declared, so that bid's result is hidden and
        // shows as "-".
        at(0, "11:00");
        DrawerActivity a = open("bidhistory");
        a.displaySelectedScreen(R.id.nav_history_all);
        TextView count = a.findViewById(R.id.tv_bh_count);
        rule.await(() -> "3 bids".contentEquals(count.getText()));
        List<View> rows = rows(a.findViewById(R.id.abgamesRecyclerHistory));
        int[] ids = {R.id.tvgametime, R.id.game_type_his, R.id.numbers_text, R.id.numbers_text1, R.id.amount_his,
                R.id.amount_his1, R.id.bid_result, R.id.date_his};
        // Rows are newest first, and each shows the balance before and after the 10-point stake:
        // 980 to 970, 990 to 980, then 1000 to 990.
        assertEquals("01:00 PM (Starline)|Starline - Single Pana|369|₹10|₹980|₹970|-|" + day(0), texts(rows.get(0), ids));
        assertEquals("Morning Star|Half Sangam|128-2|₹10|₹990|₹980|Better luck next time 🍀|" + day(0), texts(rows.get(1), ids));
        assertEquals("Morning Star|Close - Single Digit|1|₹10|₹1000|₹990|🎉 Congratulations! You won ₹95|" + day(0),
                texts(rows.get(2), ids));

        ((TextView) a.findViewById(R.id.search_history)).setText("starline");
        assertEquals("1 bid", count.getText().toString());
        ((TextView) a.findViewById(R.id.search_history)).setText("nothing like it");
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_history).getVisibility());
        assertEquals("No bids found", text(a.findViewById(R.id.frame), R.id.empty_history));
    }

    // ── Winners ──

    @Test
    public void winnersListThePaidWinsSpotlightTheBiggestAndFilter() throws Exception {
        bid("kg1", "4", "11");  // jodi: 10 × 95
        bid("ks11", "3", "5");  // 10 × 9.5
        bid("ab21", "4", "45"); // 10 × 100
        at(0, "23:00");
        DrawerActivity a = open("winning");
        TextView count = a.findViewById(R.id.filter_count_win);
        // The wins are 10 × 95 = ₹950, 10 × 9.5 = ₹95 and 10 × 100 = ₹1,000.
        rule.await(() -> "3 winnings".contentEquals(count.getText()));
        List<View> rows = rows(a.findViewById(R.id.abgamesRecyclerWinner));
        // Row 0 spotlights the largest win, and the rows below are newest first, so the Jackpot
        // win comes first and the jodi win third.
        assertEquals("₹1,000", text(rows.get(0), R.id.sp_amount));
        assertEquals("Jackpot 11:00 AM|+₹1,000|45|Bet ₹10", texts(rows.get(1), R.id.wr_market, R.id.wr_amount,
                R.id.wr_number, R.id.wr_bet));
        assertEquals("Morning Star|+₹950|11", texts(rows.get(3), R.id.wr_market, R.id.wr_amount, R.id.wr_number));
        rows.get(0).findViewById(R.id.sp_share).performClick();
        shared(a, "I won ₹1,000 on Jackpot 11:00 AM!");

        a.findViewById(R.id.btn_filter_win).performClick();
        ((ViewGroup) a.findViewById(R.id.chip_group_win_game)).getChildAt(2).performClick(); // Starline
        // Applying the filter leaves only the Starline win and closes the filter panel.
        a.findViewById(R.id.btn_win_apply).performClick();
        assertEquals("1 winning", count.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.filter_panel_win).getVisibility());
    }

    @Test
    public void winnersWithoutWinsShowSamplesAndAFailedLoadSaysSo() {
        DrawerActivity a = open("winning");
        TextView count = a.findViewById(R.id.filter_count_win);
        // With no real wins, five samples are shown, labelled as such, and their share button is
        // hidden.
        rule.await(() -> "5 winnings (sample)".contentEquals(count.getText()));
        List<View> rows = rows(a.findViewById(R.id.abgamesRecyclerWinner));
        assertEquals("Sample winnings|-", texts(rows.get(0), R.id.sp_label, R.id.sp_share));

        // The route now drops the connection, so a newly opened screen shows the bad-reply error
        // in its empty view.
        rule.backend.on("getWinns", r -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        DrawerActivity failed = open("winning");
        rule.await(() -> failed.findViewById(R.id.empty_win).isShown());
        assertEquals(failed.getString(R.string.err_bad_reply), text(failed.findViewById(R.id.frame), R.id.empty_win));
    }

    // ── Charts ──

    @Test
    public void chartsTabListsTheAllowedMarketsAndSlotsAndOpensTheirCharts() {
        // Turns off the Jackpot section and market 2, both on the backend and in the app's cache.
        String perms = "{\"status\":true,\"nav\":{\"jackpot\":false},\"markets\":{\"2\":false}}";
        rule.backend.seed.add("permissions", JsonParser.parseString(perms));
        PermissionsCache.set(rule.app(), new Gson().fromJson(perms, MyPermissions.class));
        at(0, "10:00");
        DrawerActivity a = open("charts");
        TextView status = a.findViewById(R.id.mc_status);
        // At 10:00 only the open half of today's result is declared, so the close parts show as
        // stars.
        rule.await(() -> "3 charts".contentEquals(status.getText()));
        View morning = rows(a.findViewById(R.id.mc_list)).get(0);
        assertEquals("Morning Star|128-1*-***", texts(morning, R.id.mcr_name, R.id.mcr_result));
        morning.findViewById(R.id.mcr_panel).performClick();
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        // A tap on the panel area opens the chart for that market's id and name, in "kg" mode with
        // the "panel" view.
        assertEquals("1 Morning Star kg panel", chart.getStringExtra("chart_oid") + " " + chart.getStringExtra("chart_name")
                + " " + chart.getStringExtra("chart_mode") + " " + chart.getStringExtra("chart_view"));

        a.findViewById(R.id.mc_tab_star).performClick();
        assertEquals("4 charts", status.getText().toString());
        rows(a.findViewById(R.id.mc_list)).get(1).performClick();
        chart = shadowOf(a).getNextStartedActivity();
        assertEquals("12 Starline  01:00 PM ks", chart.getStringExtra("chart_oid") + " "
                + chart.getStringExtra("chart_name") + " " + chart.getStringExtra("chart_mode"));
        a.findViewById(R.id.mc_tab_jack).performClick();
        // With Jackpot turned off, its tab lists no charts.
        assertEquals("None", status.getText().toString());
    }

    @Test
    public void theChartsShortcutOpensTheStandAloneScreenWhichSaysWhenLoadingFails() throws Exception {
        XmlResourceParser xml = rule.app().getResources().getXml(R.xml.shortcuts);
        while (!"intent".equals(xml.getName())) xml.next();
        String target = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass");
        // All three game-list routes fail, so loading the charts ends in the failure message.
        for (String game : new String[]{"getKgGames", "getGamesStar", "getGamesNames"}) {
            rule.backend.on(game, r -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        }
        Activity a = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class),
                new Intent().setClassName(rule.app(), target)).setup().get();
        assertTrue(((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.mc_host) instanceof MarketChartsFragment);
        TextView status = a.findViewById(R.id.mc_status);
        rule.await(() -> "Couldn't load the charts. Pull to retry.".contentEquals(status.getText()));
        // The toolbar's navigation button is its ImageButton, and tapping it finishes the screen.
        find(a.findViewById(R.id.toolbar_mc), ImageButton.class).performClick();
        assertTrue(a.isFinishing());
    }

    private ChartActivity chart(String oid, String mode, String view) {
        Intent i = new Intent(rule.app(), ChartActivity.class).putExtra("chart_oid", oid).putExtra("chart_name", "Chart " + oid)
                .putExtra("chart_mode", mode);
        // With no view extra, the screen picks its default view for the mode, which the jodi-only
        // grids below show.
        return Robolectric.buildActivity(ChartActivity.class, view == null ? i : i.putExtra("chart_view", view)).setup().get();
    }

    private static String grid(Activity a) {
        // The header's cells have no ids, so ids() gives them generated ones to let texts() read
        // each cell.
        StringBuilder s = new StringBuilder(texts(a.findViewById(R.id.chart_header), ids(a.findViewById(R.id.chart_header))));
        LinearLayout rows = a.findViewById(R.id.chart_rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Child 0 of a row is the date and child 1 holds the cells; cells a mode lacks are
            // skipped, and hidden ones show as "-".
            s.append(" / ").append(((TextView) row.getChildAt(0)).getText()).append(" ").append(texts(row.getChildAt(1),
                    R.id.cell_open, R.id.cell_jodi, R.id.cell_close, R.id.cell_ks_ank, R.id.cell_ks_pana).replace("|", " "));
        }
        return s.toString();
    }

    private static int[] ids(ViewGroup header) {
        int[] ids = new int[header.getChildCount()];
        for (int i = 0; i < ids.length; i++) header.getChildAt(i).setId(ids[i] = View.generateViewId());
        return ids;
    }

    @Test
    public void theChartShowsTheDeclaredResultsByDateInItsView() {
        at(0, "10:00");
        ChartActivity panel = chart("1", "kg", "panel");
        rule.await(() -> panel.rows.getChildCount() == 3);
        // Three days of results; today's close is not yet declared at 10:00, so it shows as "1*"
        // and "***".
        assertEquals("Dates|Open|Jodi|Close / " + day(2) + " 345 20 668 / " + day(1) + " 239 42 156 / " + day(0) + " 128 1* ***",
                grid(panel));
        assertEquals("Chart 1|Panel chart", texts(panel.findViewById(android.R.id.content), R.id.chart_title, R.id.chart_subtitle));
        panel.findViewById(R.id.btn_share).performClick();
        shared(panel, "Chart 1 · Panel chart");

        ChartActivity jodi = chart("1", "kg", null);
        rule.await(() -> jodi.rows.getChildCount() == 3);
        // The default kg view shows only the jodi column, so open and close cells are "-".
        assertEquals("Dates|Jodi / " + day(2) + " - 20 - / " + day(1) + " - 42 - / " + day(0) + " - 1* -", grid(jodi));
        ChartActivity star = chart("11", "ks", "panel");
        rule.await(() -> star.rows.getChildCount() == 2);
        assertEquals("Dates|Digit|Panna / " + day(1) + " 1 236 / " + day(0) + " 5 140", grid(star));
        ChartActivity jackpot = chart("22", "ab", null);
        rule.await(() -> jackpot.rows.getChildCount() == 1);
        assertEquals("Dates|Jodi / " + day(1) + " - 90 -", grid(jackpot));
    }

    @Test
    public void aChartWithoutResultsOrThatFailedOffersAReload() {
        ChartActivity none = chart("99", "kg", null);
        rule.await(() -> none.empty.isShown());
        // An id with no results shows the reload hint instead of rows.
        assertEquals("No results recorded yet. Tap to reload.", none.empty.getText().toString());

        rule.backend.on("getChart", r -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        ChartActivity failed = chart("1", "kg", null);
        rule.await(() -> failed.empty.isShown());
        assertEquals(failed.getString(R.string.err_bad_reply), failed.empty.getText().toString());
        // Once the route answers with an empty list, a tap on the message shows progress at once
        // and ends on the no-results text.
        rule.backend.on("getChart", r -> new JsonArray());
        failed.empty.performClick();
        assertEquals(View.VISIBLE, failed.progress.getVisibility());
        rule.await(() -> !failed.progress.isShown());
        assertEquals("No results recorded yet. Tap to reload.", failed.empty.getText().toString());
    }

    // ── Notices and rates ──

    @Test
    public void noticesShowNewestFirstOrSayThereAreNone() {
        DrawerActivity a = open("notice");
        RecyclerView list = a.findViewById(R.id.rec_notif);
        rule.await(() -> list.getAdapter().getItemCount() == 2);
        // Two notices are listed, newest first, each with its date and time joined by a dot.
        assertEquals("Noon Gold is closed on Sundays.|2026-12-10  ·  10:30 AM", texts(rows(list).get(0), R.id.option_number1,
                R.id.option_types1));

        // An empty notice list shows the empty view instead.
        rule.backend.seed.add("notices", new JsonArray());
        DrawerActivity none = open("notice");
        rule.await(() -> none.findViewById(R.id.empty_notice).isShown());
    }

    @Test
    public void ratesShowWhatEachGamePays() {
        DrawerActivity a = open("rate");
        RecyclerView main = a.findViewById(R.id.kgamesRateRecycler);
        // The main list has seven games, each priced per 10 points, such as Single Digit paying
        // 95.
        rule.await(() -> main.getAdapter().getItemCount() == 7);
        assertEquals("Single Digit|10 → 95", texts(rows(main).get(0), R.id.textViewgname, R.id.textViewgrate));
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.kgamesStarRecycler)).getAdapter().getItemCount());
        assertEquals("Jodi|10 → 1000", texts(rows(a.findViewById(R.id.kgamesJackpotRecycler)).get(0), R.id.textViewgname,
                R.id.textViewgrate));
    }
}
