/*
 * Robolectric tests drive the signed-in shell DrawerActivity, its GamesFragment home tab with
 * market cards, and the demo MainDActivity against the HTTP backend that BackendRule serves. Each
 * test starts at noon IST through at(), which sets both the backend's fixed Clock and the phone's
 * SystemClock, so the phone and the server judge market state from the same instant. Tests often
 * swap a backend handler to hold, record or fail a reply, and then check views, started intents
 * and dialogs. home() returns a fully set-up shell once the live list has loaded, created()
 * returns a shell that is created but not started, for routing checks, and card() finds a bound
 * market card by its name. tearDown resets the permissions and chat state, which are set through
 * static calls. One test checks resource files, comparing the format arguments of the Hindi and
 * Kannada translations with the English strings.
 */
package com.zalvetec.sgonline;

import static com.zalvetec.sgonline.BackendRule.dialogWith;
import static com.zalvetec.sgonline.BackendRule.layOut;
import static com.zalvetec.sgonline.BackendRule.next;
import static com.zalvetec.sgonline.BackendRule.shows;
import static com.zalvetec.sgonline.BackendRule.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zalvetec.sgonline.adapters.AdptKgGames;
import com.zalvetec.sgonline.api.files.AuthToken;
import com.zalvetec.sgonline.api.response.MyPermissions;
import com.zalvetec.sgonline.backend.Backend;
import com.zalvetec.sgonline.fragments.*;

import java.io.File;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The post-login shell, the Games tab with its market cards, and the demo home, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
// These classes judge market state by System.currentTimeMillis(); instrumented, they read the clock at() sets.
@Config(instrumentedPackages = {"com.zalvetec.sgonline.MarketClock", "com.zalvetec.sgonline.fragments.GamesFragment",
        "com.zalvetec.sgonline.adapters.HomeHeaderAdapter", "com.zalvetec.sgonline.adapters.AdptKgGames"})
public class HomeTest {

    // RAVI is the phone number every signIn here uses and the key into rule.backend.users. WAPP is
    // the WhatsApp number the tests expect in the "wapp" pref and in the intents that carry it.
    private static final String RAVI = "9876543210", WAPP = "919800000001";

    // Tests change rule.backend.seed or its handlers before the shell starts, so the first calls
    // already see the change.
    @Rule public BackendRule rule = new BackendRule();

    @Before
    public void setUp() {
        // Noon is the default time. A test that needs another market state calls at() again before
        // it opens the shell.
        at("12:00");
    }

    @After
    public void tearDown() {
        // Both are set through static calls, by the permission tests and by the chat refresh, so
        // clearing them keeps one test's state out of the next.
        PermissionsCache.set(rule.app(), null);
        MainNav.setChat(false, null, 0);
    }

    /** Puts the phone and the stand-in at this IST time of the phone's date (later times only). */
    private void at(String time) {
        // For example, "17:50" becomes today's date at 17:50 in Backend.IST. LocalDate.now() uses
        // the JVM default zone, so the date is the phone's and the time of day is IST.
        Instant t = LocalDate.now().atTime(LocalTime.parse(time)).atZone(Backend.IST).toInstant();
        // The backend clock is fixed, so server time does not move during a test unless a test
        // replaces the clock, as the wrong-date test does.
        rule.backend.clock = Clock.fixed(t, Backend.IST);
        // Both clocks get the same instant in epoch milliseconds, so the phone and the backend
        // agree when the test starts.
        SystemClock.setCurrentTimeMillis(t.toEpochMilli());
    }

    /** Signs in, opens the shell and waits for the live market list. */
    private ActivityController<DrawerActivity> home() {
        rule.signIn(RAVI);
        // setup() runs create, start, resume and visible, so the fragments inflate their views and
        // begin loading.
        ActivityController<DrawerActivity> c = Robolectric.buildActivity(DrawerActivity.class).setup();
        RecyclerView rv = c.get().findViewById(R.id.abgamesRecycler);
        // The count is one more than the number of markets: a cached list with one market gives 2,
        // and hiding one of the four seeded markets gives 4. Waiting for 5 therefore tells the
        // full live list apart from a cached one.
        rule.await(() -> rv.getAdapter().getItemCount() == 5);
        return c;
    }

    /** The shell created but not started: it routes, but makes no fragment views (other areas' layouts). */
    private DrawerActivity created(String open, String market) {
        rule.signIn(RAVI);
        // The "open" and "market" extras are read while the shell is created. The deep-link test
        // uses "addmoney", "passbook", "charts", "history" and "notice".
        return Robolectric.buildActivity(DrawerActivity.class, new Intent(rule.app(), DrawerActivity.class)
                .putExtra("open", open).putExtra("market", market)).create().get();
    }

    /** The card showing this name, after a layout pass of the list tall enough for every card. */
    private static View card(Activity a, int list, String name) {
        RecyclerView rv = a.findViewById(list);
        // A 4000-pixel height lets the RecyclerView bind every row at once. Otherwise rows below
        // the fold would have no child view and the lookup would fail.
        layOut(rv, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Items without a game_result view, such as a non-market item, give null and are
            // skipped. contentEquals is used because getText returns a CharSequence.
            TextView t = rv.getChildAt(i).findViewById(R.id.game_result);
            if (t != null && name.contentEquals(t.getText())) return rv.getChildAt(i);
        }
        // Throwing instead of returning null makes a missing market fail with its name.
        throw new AssertionError("no card " + name);
    }

    private static View card(Activity a, String name) {
        return card(a, R.id.abgamesRecycler, name);
    }

    private static boolean startedAny(Activity a) {
        // peek does not consume the started intent, so a later next() can still read it.
        return shadowOf(a).peekNextStartedActivity() != null;
    }

    private static Fragment tab(FragmentActivity a, int id) {
        // Tabs are tagged "tab:" plus their menu id, and tests compare the instances under these
        // tags to prove a tab was reused.
        return a.getSupportFragmentManager().findFragmentByTag("tab:" + id);
    }

    private static void drawerItem(Activity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    // ── Games tab and market cards ──

    @Test
    public void homeTabListsTheStandInsMarketsWithResultsAndStates() {
        // At 17:50 Morning Star is closed, Evening Mahal has its open result with the close still
        // running, and Night Royal is open, as the asserts below require.
        at("17:50");
        // The reference is taken before the shell starts so that the last assert can tell that the
        // app swapped the serif family during start-up.
        Typeface serif = Typeface.SERIF;
        DrawerActivity a = home().get();
        assertTrue(tab(a, MainNav.HOME) instanceof GamesFragment);
        View m = card(a, "Morning Star"), e = card(a, "Evening Mahal"), n = card(a, "Night Royal");
        // The result reads open panna, then the open and close digits together, then close panna.
        assertEquals("128-11-470", text(m, R.id.title_gn));
        assertEquals("Game is closed for today", text(m, R.id.game_status));
        assertEquals("Closed", text(m, R.id.market_chip));
        assertEquals(View.GONE, m.findViewById(R.id.playnow).getVisibility());
        // Evening Mahal has declared only its open side, so the close digit and close panna stay
        // masked with stars.
        assertEquals("250-7*-***", text(e, R.id.title_gn));
        assertEquals("Running", text(e, R.id.market_chip));
        assertEquals("***-**-***", text(n, R.id.title_gn));
        assertEquals("Game is running for today", text(n, R.id.game_status));
        assertEquals("Open", text(n, R.id.market_chip));
        assertEquals("2 markets open", text(a.findViewById(R.id.frame), R.id.seg_main_status));
        // The live reply is stored under PREF_GAMES_CACHE, the same key the cache test fills
        // before start-up.
        assertTrue(rule.prefs().getString(GamesFragment.PREF_GAMES_CACHE, "").contains("Evening Mahal"));
        // The app font replaces the serif family.
        assertTrue(Typeface.SERIF != serif);
    }

    @Test
    public void cachedMarketsShowDimmedUntilTheLiveListArrives() {
        // The latch holds the getKgGames reply on the backend's thread until countDown, so the
        // screen can be checked while it shows only the cache. The 10 s bound keeps a broken test
        // from hanging.
        CountDownLatch gate = new CountDownLatch(1);
        // The original handler is kept and called after the gate opens, so the live reply itself
        // is unchanged.
        Backend.Handler live = rule.backend.handlers.get("getKgGames");
        rule.backend.on("getKgGames", r -> {
            gate.await(10, TimeUnit.SECONDS);
            return live.handle(r);
        });
        // The cache holds one market with opan "239", odigi "4", cpan "156" and cdigi "2".
        rule.prefs().edit().putString(GamesFragment.PREF_GAMES_CACHE, "[{\"id\":\"1\",\"gmnm\":\"Morning Star\",\"opan\":\"239\","
                + "\"odigi\":\"4\",\"cpan\":\"156\",\"cdigi\":\"2\",\"now\":\"0\"}]").commit();
        rule.signIn(RAVI);
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.abgamesRecycler);
        // Two items means the single cached market plus the one extra item.
        rule.await(() -> rv.getAdapter().getItemCount() == 2);
        // An alpha of 0.55 marks cached data. It goes back to 1 when the live list replaces it.
        assertEquals(0.55f, rv.getAlpha(), 0.01f);
        // Traced: "239" + "-" + odigi "4" + cdigi "2" + "-" + "156" gives "239-42-156".
        assertEquals("239-42-156", text(card(a, "Morning Star"), R.id.title_gn));
        // The skeleton stays visible while the live call is pending and is gone after it arrives.
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_skeleton).getVisibility());
        gate.countDown();
        rule.await(() -> rv.getAdapter().getItemCount() == 5);
        assertEquals(1f, rv.getAlpha(), 0f);
        assertEquals(View.GONE, a.findViewById(R.id.home_skeleton).getVisibility());
    }

    @Test
    public void aWrongPhoneDateIsStoppedWithTheTimeError() {
        // Only the backend's clock moves one day ahead. The phone's date stays the same, so the
        // date check finds a mismatch.
        rule.backend.clock = Clock.offset(rule.backend.clock, Duration.ofDays(1));
        home();
        rule.await(() -> dialogWith("Please check mobile time") != null);
        // The time-error dialog cannot be cancelled, so back or a touch outside does not dismiss
        // it.
        assertFalse(shadowOf(dialogWith("Time Error")).isCancelable());
    }

    @Test
    public void theDateCheckSendsTodayInLatinDigitsAlsoAfterMidnight() {
        // A CopyOnWriteArrayList is used because the handler adds from the backend's thread while
        // the test thread reads the size.
        List<String> sent = new CopyOnWriteArrayList<>();
        Backend.Handler check = rule.backend.handlers.get("getUserData");
        rule.backend.on("getUserData", r -> {
            // The handler records the "date" parameter of each getUserData call and then
            // delegates, so the replies are unchanged.
            sent.add(r.get("date"));
            return check.handle(r);
        });
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        Locale locale = Locale.getDefault();
        // The locale is set before the screen starts so that the app formats the date under it.
        // The finally block restores it so other tests keep the default.
        Locale.setDefault(Locale.forLanguageTag("mr")); // Marathi writes Devanagari digits
        try {
            GamesFragment games = (GamesFragment) tab(home().get(), MainNav.HOME);
            rule.await(() -> sent.size() == 1);
            // Opened yesterday, the screen reloads today.
            ReflectionHelpers.setField(games, "tdate", LocalDate.now().minusDays(1).format(day));
            games.reload();
            rule.await(() -> sent.size() == 2);
        } finally {
            Locale.setDefault(locale);
        }
        // This formatter runs after the locale was restored, so the expected strings use Latin
        // digits.
        String today = LocalDate.now().format(day);
        // Both calls, the first load and the reload after the simulated midnight, must carry
        // today's date in Latin digits.
        assertEquals(Arrays.asList(today, today), sent);
    }

    @Test
    public void starlineAndJackpotTilesOpenTheirSlotListsWhileOpenToday() {
        rule.backend.seed.getAsJsonObject("admin").addProperty("spares", "https://spare.example/api/");
        DrawerActivity a = home().get();
        // The test waits for both the stored WhatsApp number and the tile status before tapping.
        // Otherwise the click would run against an earlier state and the "wap" extra might not
        // match.
        rule.await(() -> WAPP.equals(rule.prefs().getString("wapp", ""))
                && "Open now".equals(text(a.findViewById(R.id.tvjackpot), R.id.seg_star_status)));
        a.findViewById(R.id.tvjackpot).performClick();
        Intent star = next(a, ABActivity.class);
        // The "gm" extra tells ABActivity which list to open: "ks" for tvjackpot and "ab" for
        // tvab.
        assertEquals("ks", star.getStringExtra("gm"));
        assertEquals(WAPP, star.getStringExtra("wap"));
        assertEquals("https://spare.example/api/", rule.app().getSharedPreferences("bases", 0).getString("spare_bases_cached", ""));
        a.findViewById(R.id.tvab).performClick();
        assertEquals("ab", next(a, ABActivity.class).getStringExtra("gm"));
        // No Jackpot slot today: the tile says so and opens nothing.
        rule.backend.seed.add("jackpot", new JsonArray());
        ((GamesFragment) tab(a, MainNav.HOME)).onRefresh();
        rule.await(() -> "Closed today".equals(text(a.findViewById(R.id.tvab), R.id.seg_jp_status)));
        a.findViewById(R.id.tvab).performClick();
        // A closed tile starts nothing and shows a dialog with the closed_for_today_body text
        // instead.
        assertFalse(startedAny(a));
        assertNotNull(dialogWith(a.getString(R.string.closed_for_today_body)));
    }

    @Test
    public void supportOpensTheChatWhileItIsOnElseWhatsApp() {
        DrawerActivity a = home().get();
        // Support routes on the chat flag and the stored number, so both must have loaded before
        // the tap.
        rule.await(() -> MainNav.chatOn() && WAPP.equals(rule.prefs().getString("wapp", "")));
        BottomNavigationView bar = a.findViewById(R.id.bottom_nav);
        // Support is not a tab. Selecting it starts an activity, and the bar's selection goes back
        // to HOME.
        bar.setSelectedItemId(MainNav.SUPPORT);
        assertEquals("Hi! How can we help you today?", next(a, SupportChatActivity.class).getStringExtra("greeting"));
        assertEquals(MainNav.HOME, bar.getSelectedItemId());
        rule.backend.seed.getAsJsonObject("chat").addProperty("on", false);
        // The push makes the app fetch chat state again, and the seed now says the chat is off.
        GamesFragment.onChatPush();
        rule.await(() -> !MainNav.chatOn());
        bar.setSelectedItemId(MainNav.SUPPORT);
        assertEquals("https://wa.me/" + WAPP + "?text=%20Hi%20Mr%20Admin", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingSoonStripListsMarketsNearTheirDeadlineAndPlaysThem() {
        at("17:50");
        DrawerActivity a = home().get();
        // The strip is re-judged on the tab's 30 s clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // This call only lays out the home list before the strip views are read. The card it
        // returns is unused.
        card(a, "Night Royal");
        View block = a.findViewById(R.id.strip_block);
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals("1 closing soon", text(block, R.id.strip_count));
        View entry = ((RecyclerView) a.findViewById(R.id.strip_list)).getChildAt(0);
        assertEquals("Evening Mahal", text(entry, R.id.cs_name));
        assertEquals("Close", text(entry, R.id.cs_session));
        // Only the leading part of the countdown is checked, because the exact remainder shifts
        // with the idle above.
        assertTrue(text(entry, R.id.cs_time).startsWith("39:"));
        entry.performClick();
        rule.await(() -> startedAny(a));
        Intent i = next(a, SelectKgGameActivity.class);
        // gmpos carries the market id: Evening Mahal is id 3.
        assertEquals("3", i.getStringExtra("gmpos"));
        assertEquals("jd", i.getStringExtra("gmtype"));
    }

    @Test
    public void aResultPushReloadsTheListOrDotsHomeWhenNotListening() {
        // At 17:20 Evening Mahal has no result yet. The push at 17:35 brings "250-7".
        at("17:20");
        ActivityController<DrawerActivity> c = home();
        DrawerActivity a = c.get();
        assertEquals("***-**-***", text(card(a, "Evening Mahal"), R.id.title_gn));
        // The clock is moved forward before the push, so the reload the push triggers runs at the
        // later time.
        at("17:35");
        LiveEvents.fromPush(a, "results", "Evening Mahal", "250-7", null);
        rule.await(() -> "250-7*-***".equals(text(card(a, "Evening Mahal"), R.id.title_gn)));
        // While paused, the shell does not reload on a push. It lights the home badge instead.
        c.pause();
        LiveEvents.fromPush(a, "results", "Night Royal", "", null);
        rule.await(() -> a.findViewById(R.id.nav_home_badge).getVisibility() == View.VISIBLE);
        // The dot is reset through a static call so that the badge does not carry into later
        // tests.
        MainNav.setDot(MainNav.HOME, false);
    }

    /** The shell with its screen routing recorded instead of run (the money screens come with the wallet issue). */
    public static class RecordingShell extends DrawerActivity {
        /**
         * The list records the ids in call order, so the assert checks both which screens were
         * asked for and their order.
         */
        final List<Integer> opened = new ArrayList<>();

        /**
         * The override replaces the real routing, so the buttons' requests are recorded without
         * opening the money screens.
         */
        @Override
        public void displaySelectedScreen(int id) {
            opened.add(id);
        }
    }

    @Test
    public void addAndWithdrawButtonsAskTheShellForTheirScreens() {
        rule.signIn(RAVI);
        RecordingShell a = Robolectric.buildActivity(RecordingShell.class).setup().get();
        a.findViewById(R.id.btn_add_money).performClick();
        a.findViewById(R.id.btn_withdraw).performClick();
        // Add money was tapped first, then withdraw, so the list must be nav_addpoints then
        // nav_withdrawpoints.
        assertEquals(Arrays.asList(R.id.nav_addpoints, R.id.nav_withdrawpoints), a.opened);
    }

    @Test
    public void aMarketCardOpensItsStatusSheetAndChart() {
        DrawerActivity a = home().get();
        card(a, "Morning Star").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet for a closed market shows its name, its full result and its closed state, and
        // it hides play.
        for (String s : new String[]{"Morning Star", "128-11-470", "Closed for today"}) assertTrue(shows(sheet.getWindow().getDecorView(), s));
        assertEquals(View.GONE, sheet.findViewById(R.id.gs_play).getVisibility());
        sheet.findViewById(R.id.gs_chart).performClick();
        // Tapping chart dismisses the sheet before it starts ChartActivity.
        assertFalse(sheet.isShowing());
        Intent chart = next(a, ChartActivity.class);
        // chart_oid is the market id: Morning Star is "1".
        assertEquals("1", chart.getStringExtra("chart_oid"));
        card(a, "Night Royal").findViewById(R.id.iv_chart).performClick();
        assertEquals("Night Royal", next(a, ChartActivity.class).getStringExtra("chart_name"));
        card(a, "Night Royal").performClick();
        Dialog open = ShadowDialog.getLatestDialog();
        assertTrue(shows(open.getWindow().getDecorView(), "Open and close sessions are running"));
        open.findViewById(R.id.gs_play).performClick();
        Intent play = next(a, SelectKgGameActivity.class);
        // Night Royal, id 4, has both sessions running, so it opens with type "normal".
        assertEquals("4", play.getStringExtra("gmpos"));
        assertEquals("normal", play.getStringExtra("gmtype"));
    }

    @Test
    public void playFollowsEachMarketsStateAtTheServersTime() {
        at("17:50");
        // Market "2" is Noon Gold. Its offDay is set to today's weekday name, such as "MONDAY",
        // which makes today its holiday.
        rule.backend.market("2").addProperty("offDay", LocalDate.now().getDayOfWeek().toString());
        DrawerActivity a = home().get();
        assertEquals("Holiday today", text(card(a, "Noon Gold"), R.id.game_status));
        assertEquals("Holiday", text(card(a, "Noon Gold"), R.id.market_chip));
        // Each open market starts SelectKgGameActivity with its id and game type. The start waits
        // on a time check, so the test awaits it.
        for (String[] p : new String[][]{{"Evening Mahal", "3", "jd"}, {"Night Royal", "4", "normal"}}) {
            card(a, p[0]).findViewById(R.id.playnow).performClick();
            rule.await(() -> startedAny(a));
            Intent i = next(a, SelectKgGameActivity.class);
            assertEquals(p[1], i.getStringExtra("gmpos"));
            assertEquals(p[2], i.getStringExtra("gmtype"));
        }
        for (String[] s : new String[][]{{"Morning Star", "Closed for today"}, {"Noon Gold", "Holiday"}}) {
            card(a, s[0]).findViewById(R.id.playnow).performClick();
            rule.await(() -> dialogWith(s[1]) != null);
            // The dialog is dismissed so the next dialogWith search cannot match a dialog left
            // from this round.
            dialogWith(s[1]).dismiss();
        }
        assertFalse(startedAny(a));
    }

    @Test
    public void aLateStatusReplyStaysOffTheCardReusedForAnotherGame() {
        // Rows without a status: each card asks the server, and Morning Star's answer comes late.
        CountDownLatch late = new CountDownLatch(1);
        // The counter rises only after Morning Star's held reply is released, so the test can tell
        // when that reply has been sent.
        AtomicInteger answered = new AtomicInteger();
        Backend.Handler times = rule.backend.handlers.get("timesNowKg");
        rule.backend.on("timesNowKg", r -> {
            // Only the time request for market "1" is held. The other markets answer at once.
            if (r.get("market").equals("1")) {
                late.await(10, TimeUnit.SECONDS);
                answered.incrementAndGet();
            }
            return times.handle(r);
        });
        DrawerActivity a = home().get();
        String[] names = {"Morning Star", "Noon Gold", "Evening Mahal", "Night Royal"};
        List<String[]> rows = new ArrayList<>();
        for (int id : new int[]{1, 3, 4}) // ids made at run time, as read from a reply
            rows.add(new String[]{String.valueOf(id), names[id - 1], "", "", "***", "*", "***", "*", null, "", "0"});
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        // With a cache size of 0, a card scrolled off screen goes straight to the recycled pool
        // and is rebound to the next row, instead of being kept for its old row.
        rv.setItemViewCacheSize(0);
        rv.setAdapter(new AdptKgGames(a, rows));
        // A height of 1 pixel keeps only one card attached, so scrolling rebinds that same view to
        // another game.
        layOut(rv, 1); // one card at a time
        View card = rv.getChildAt(0);
        // The test scrolls one card height at a time, at most three times, until the view no
        // longer shows Morning Star. `card` still refers to the view taken before the scroll.
        for (int i = 0; i < 3 && "Morning Star".equals(text(card, R.id.game_result)); i++) rv.scrollBy(0, card.getHeight());
        assertNotEquals("Morning Star", text(card, R.id.game_result));
        // The rebound game's own status reply arrives first and sets the running text.
        rule.await(() -> "Game is running for today".equals(text(card, R.id.game_status)));
        late.countDown();
        // Morning Star's reply is released only after the card shows another game, and the count
        // confirms that the backend sent it.
        rule.await(() -> answered.get() == 1);
        rule.settle(500);
        // After the late reply and a 500 ms settle, the card must still show its current game's
        // status and not Morning Star's.
        assertEquals("Game is running for today", text(card, R.id.game_status));
    }

    @Test
    public void demoHomeListsReadOnlyCardsAndLogsOut() {
        // The demo home is opened without signIn.
        MainDActivity d = Robolectric.buildActivity(MainDActivity.class).setup().get();
        rule.await(() -> ((RecyclerView) d.findViewById(R.id.demoRecycler)).getAdapter() != null);
        View m = card(d, R.id.demoRecycler, "Morning Star"), n = card(d, R.id.demoRecycler, "Night Royal");
        assertEquals("128-11-470", text(m, R.id.title_gn));
        assertEquals("Game is closed for today", text(m, R.id.game_status));
        assertEquals("Game is running for today", text(n, R.id.game_status));
        // Demo cards hide play even for a running market.
        assertEquals(View.GONE, n.findViewById(R.id.playnow).getVisibility());
        d.findViewById(R.id.actdlogout).performClick();
        next(d, Login.class);
        // Logging out starts Login and finishes the demo screen.
        assertTrue(d.isFinishing());
    }

    // ── Shell ──

    @Test
    public void bottomTabsAreCreatedOnceThenOnlyHiddenOrShown() {
        // A created-only shell is enough here, because tab switching works on fragments alone.
        DrawerActivity a = created(null, null);
        BottomNavigationView bar = a.findViewById(R.id.bottom_nav);
        Fragment games = tab(a, MainNav.HOME);
        Object[][] tabs = {{MainNav.CHARTS, MarketChartsFragment.class}, {MainNav.WALLET, WalletFragment.class},
                {MainNav.MY_BETS, MyBetsFragment.class}};
        for (Object[] t : tabs) {
            bar.setSelectedItemId((int) t[0]);
            assertTrue(((Class<?>) t[1]).isInstance(tab(a, (int) t[0])));
            // While another tab shows, home stays added but hidden.
            assertTrue(games.isHidden());
        }
        Fragment charts = tab(a, MainNav.CHARTS);
        bar.setSelectedItemId(MainNav.HOME);
        // Going back to HOME returns the same GamesFragment instance, not a new one.
        assertSame(games, tab(a, MainNav.HOME));
        assertFalse(games.isHidden());
        assertTrue(charts.isHidden() && charts.isAdded());
        // Tab switches use hide and show and never add back-stack entries.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void everyDrawerItemLeadsToItsScreenTabOrActivity() {
        DrawerActivity a = created(null, null);
        FragmentManager fm = a.getSupportFragmentManager();
        Object[][] screens = {{R.id.nav_addpoints, AddMoneyFragment.class}, {R.id.nav_withdrawpoints, WithdrawMoneyFragment.class},
                {R.id.nav_bank, BankFragment.class}, {R.id.nav_transaction, TransactionsFragment.class},
                {R.id.nav_winners, WinnersFragment.class}, {R.id.nav_rate, RateFragment.class},
                {R.id.nav_enotice, NoticeFragment.class}, {R.id.nav_about, AboutUsFragment.class},
                {R.id.nav_history_all, BidHistoryFragment.class}, {R.id.nav_profile, ProfileFragment.class}};
        for (Object[] s : screens) {
            drawerItem(a, (int) s[0]);
            // Each drawer screen goes on the back stack under "screen:" plus its id, and it is
            // also tagged with that name.
            assertEquals("screen:" + s[0], fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            assertTrue(((Class<?>) s[1]).isInstance(fm.findFragmentByTag("screen:" + s[0])));
        }
        drawerItem(a, R.id.nav_charts);
        // The screens before this left entries on the back stack, so a count of 0 shows that
        // picking the charts tab cleared them.
        assertEquals(0, fm.getBackStackEntryCount());
        assertTrue(tab(a, MainNav.CHARTS) instanceof MarketChartsFragment);
        Object[][] activities = {{R.id.nav_notif, NotificationSettingsActivity.class}, {R.id.nav_passbook, PassbookActivity.class},
                {R.id.nav_referral, ReferralActivity.class}, {R.id.nav_checkin, CheckinActivity.class},
                {R.id.nav_idea, IdeaActivity.class}, {R.id.nav_security, SecurityActivity.class}};
        for (Object[] s : activities) {
            drawerItem(a, (int) s[0]);
            next(a, (Class<?>) s[1]);
        }
        // Other screens run menu entries through MainNav.go.
        assertTrue(MainNav.go(a, R.id.nav_passbook));
        next(a, PassbookActivity.class);
    }

    @Test
    public void backClosesTheScreenThenReturnsHomeThenClosesTheDrawerThenLeaves() throws Exception {
        DrawerActivity a = home().get();
        FragmentManager fm = a.getSupportFragmentManager();
        // Stand-ins for the Charts tab and a drill-in screen, whose own layouts come with their issues.
        Fragment charts = new Fragment();
        // A hidden plain Fragment is registered under the Charts tab tag, so the shell finds and
        // shows it instead of creating MarketChartsFragment.
        fm.beginTransaction().add(R.id.frame, charts, "tab:" + MainNav.CHARTS).hide(charts).commitNow();
        BottomNavigationView bar = a.findViewById(R.id.bottom_nav);
        bar.setSelectedItemId(MainNav.CHARTS);
        // showScreen is called by reflection with the nav_rate id, which puts a screen above the
        // Charts tab and sets the "Game rates" title.
        ReflectionHelpers.callInstanceMethod(a, "showScreen", ReflectionHelpers.ClassParameter.from(int.class, R.id.nav_rate),
                ReflectionHelpers.ClassParameter.from(Fragment.class, new Fragment()));
        assertEquals("Game rates", a.getSupportActionBar().getTitle());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Four presses, in order: the first pops the screen back to Charts, the second returns to
        // home, the third closes the open drawer and the fourth finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        // The pop is not run at once, so the test awaits the empty back stack.
        rule.await(() -> fm.getBackStackEntryCount() == 0);
        assertFalse(charts.isHidden());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(charts.isHidden());
        assertFalse(tab(a, MainNav.HOME).isHidden());
        assertEquals(MainNav.HOME, bar.getSelectedItemId());
        drawer.openDrawer(GravityCompat.START, false);
        a.getOnBackPressedDispatcher().onBackPressed();
        // The drawer slides shut over the next frames.
        for (int i = 0; i < 50 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void headerShowsTheBalanceNameAndNumberAndAnEndedSessionLogsOut() {
        ActivityController<DrawerActivity> c = home();
        DrawerActivity a = c.get();
        TextView wallet = a.findViewById(R.id.all_wallet);
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        // A wallet of 1000 is shown with the rupee sign, grouping and two decimals: "₹1,000.00".
        rule.await(() -> "₹1,000.00".contentEquals(wallet.getText()) && "Ravi Kumar".equals(text(header, R.id.nav_name)));
        assertEquals("+91 " + RAVI, text(header, R.id.nav_mobile));
        rule.backend.users.get(RAVI).wallet = 1250;
        // Pausing and resuming makes the shell fetch the wallet again, so 1250 shows as
        // "₹1,250.00" and is stored raw as "1250".
        c.pause().resume();
        rule.await(() -> "₹1,250.00".contentEquals(wallet.getText()));
        assertEquals("1250", rule.prefs().getString("wallet", ""));
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals("₹1,250.00", text(header, R.id.nav_header_wallet));
        // Signed in on another phone: the wallet check answers "false" and the app logs out.
        rule.backend.users.get(RAVI).session = "newer-device";
        ((GamesFragment) tab(a, MainNav.HOME)).onRefresh();
        // An ended session finishes the shell and starts Login.
        rule.await(a::isFinishing);
        next(a, Login.class);
    }

    @Test
    public void anEndedSessionReplyAfterTheShellClosedIsDropped() {
        ActivityController<DrawerActivity> c = home();
        TextView wallet = c.get().findViewById(R.id.all_wallet);
        rule.await(() -> "₹1,000.00".contentEquals(wallet.getText()));
        // The count is taken from here, so 1 means the getWallet call below has reached the
        // backend.
        AtomicInteger asked = rule.count("getWallets");
        rule.backend.users.get(RAVI).session = "newer-device";
        ((GamesFragment) tab(c.get(), MainNav.HOME)).getWallet(RAVI, "test-session");
        // The activity is destroyed before the reply can be handled, which is what this test is
        // about.
        c.pause().stop().destroy();
        rule.await(() -> asked.get() == 1);
        // The reply lands on a fragment with no activity: nothing to log out from, and no crash.
        rule.settle(500);
    }

    @Test
    public void permissionsHideWhatTheAccountMayNotOpen() {
        // These permissions turn off eight drawer entries and market "1".
        rule.backend.seed.add("permissions", JsonParser.parseString("{\"nav\":{\"addpoints\":false,\"withdrawpoints\":false,"
                + "\"passbook\":false,\"transaction\":false,\"bank\":false,\"wallet\":false,\"starline\":false,"
                + "\"enotice\":false},\"markets\":{\"1\":false}}"));
        rule.signIn(RAVI);
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // The shell fetches permissions after start-up, so the test waits until the cache reports
        // wallet as not allowed.
        rule.await(() -> !PermissionsCache.navAllowed("wallet"));
        assertFalse(((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getMenu().findItem(MainNav.WALLET).isVisible());
        assertEquals(View.GONE, a.findViewById(R.id.wallet_pill).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.nav_home_fab).getVisibility());
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_addpoints).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_enotice).isVisible());
        assertEquals(View.GONE, a.findViewById(R.id.tvjackpot).getVisibility());
        // Asking directly for a forbidden screen adds no back-stack entry.
        a.displaySelectedScreen(R.id.nav_addpoints);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        ((GamesFragment) tab(a, MainNav.HOME)).onRefresh();
        // With market 1 hidden, the list has 4 items instead of 5.
        rule.await(() -> ((RecyclerView) a.findViewById(R.id.abgamesRecycler)).getAdapter().getItemCount() == 4);
    }

    @Test
    public void deepLinksOpenTheirEntryOverTheHomeTab() {
        // "addmoney" opens the AddMoneyFragment screen above the home tab, which stays hidden.
        DrawerActivity add = created("addmoney", null);
        assertTrue(add.getSupportFragmentManager().findFragmentByTag("screen:" + R.id.nav_addpoints) instanceof AddMoneyFragment);
        assertTrue(tab(add, MainNav.HOME).isHidden());
        next(created("passbook", null), PassbookActivity.class);
        // The cached list maps "Morning Star" to id "1". A created-only shell resolves the charts
        // link's market through it, as the chart_oid check shows.
        rule.prefs().edit().putString(GamesFragment.PREF_GAMES_CACHE, "[{\"id\":\"1\",\"gmnm\":\"Morning Star\"}]").commit();
        DrawerActivity charts = created("charts", "Morning Star");
        assertFalse(tab(charts, MainNav.CHARTS).isHidden());
        assertEquals("1", next(charts, ChartActivity.class).getStringExtra("chart_oid"));
        // A later start without "open" returns to the home tab.
        DrawerActivity bets = created("history", null);
        assertTrue(tab(bets, MainNav.MY_BETS) instanceof MyBetsFragment);
        // A later intent without "open" brings the home tab back and hides My Bets.
        bets.onNewIntent(new Intent());
        assertFalse(tab(bets, MainNav.HOME).isHidden());
        assertTrue(tab(bets, MainNav.MY_BETS).isHidden());
        // An entry the account may not open is not opened by a link.
        PermissionsCache.set(rule.app(), new Gson().fromJson("{\"status\":true,\"nav\":{\"enotice\":false}}", MyPermissions.class));
        assertEquals(0, created("notice", null).getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theNewestNoticePopsUpOnce() {
        // The festival is off, so the notice is the only start-up popup this test waits for.
        rule.backend.seed.getAsJsonObject("festival").addProperty("on", false);
        AtomicInteger asked = rule.count("getNotices");
        home();
        rule.await(() -> dialogWith("Noon Gold is closed on Sundays.") != null);
        Dialog notice = dialogWith("Noon Gold is closed on Sundays.");
        // The notice shows its date and time line along with its text.
        assertTrue(shows(notice.getWindow().getDecorView(), "2026-12-10   10:30 AM"));
        notice.findViewById(R.id.btn_notice_ok).performClick();
        assertFalse(notice.isShowing());
        // The count of shown dialogs is saved so the second start can be checked against it.
        int shown = ShadowDialog.getShownDialogs().size();
        home();
        rule.await(() -> asked.get() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The second start fetches the notices again, as asked reaching 2 shows, but opens no new
        // dialog, because the newest notice was already seen.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerActionsShareTheServersTextAndLogOut() {
        // The single quote in the server text becomes a line break: "Play with me.'Code RAVI10" is
        // shared as "Play with me.\nCode RAVI10".
        rule.backend.seed.getAsJsonObject("texts").addProperty("share", "Play with me.'Code RAVI10");
        DrawerActivity a = home().get();
        // msg holds the share text from the server, so sharing waits until it has loaded.
        rule.await(() -> !a.msg.isEmpty());
        drawerItem(a, R.id.nav_share);
        // Share starts a chooser, and the send intent is inside it under EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me.\nCode RAVI10", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("SG Online", send.getStringExtra(Intent.EXTRA_SUBJECT));
        drawerItem(a, R.id.nav_logOut);
        // Logging out clears the stored auth token, then starts Login and finishes the shell.
        assertNull(AuthToken.get(a));
        next(a, Login.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickingHindiShowsTheShellInHindi() {
        DrawerActivity a = home().get();
        drawerItem(a, R.id.nav_language);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 in the language list is Hindi.
        assertEquals("हिन्दी", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        try {
            assertEquals("hi", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        } finally {
            // The application locales are reset in finally so that other tests run without Hindi.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        }
        // The system's part: it re-configures the app in the asked locale.
        RuntimeEnvironment.setQualifiers("hi");
        DrawerActivity hi = home().get();
        Menu drawer = ((NavigationView) hi.findViewById(R.id.nav_view)).getMenu();
        assertEquals("पैसे जोड़ें", drawer.findItem(R.id.nav_addpoints).getTitle().toString());
        assertEquals("लॉग आउट", drawer.findItem(R.id.nav_logOut).getTitle().toString());
        Menu bar = ((BottomNavigationView) hi.findViewById(R.id.bottom_nav)).getMenu();
        assertEquals("होम", bar.findItem(R.id.nav_games).getTitle().toString());
        assertEquals("मेरे दांव", bar.findItem(R.id.nav_history).getTitle().toString());
    }

    /** A translation that drops or changes a format argument crashes its screen when formatted. */
    @Test
    public void translationsKeepEveryFormatArgument() throws Exception {
        // The English map is built from every values/strings*.xml file. A name found in more than
        // one file keeps the last file's arguments.
        Map<String, List<String>> english = formatArguments(new File("src/main/res/values").listFiles((d, n) -> n.startsWith("strings")));
        for (String lang : new String[] {"hi", "kn"}) {
            Map<String, List<String>> translated = formatArguments(new File("src/main/res/values-" + lang + "/strings.xml"));
            // An empty result would let the loop pass without checking anything, so a missing or
            // empty translation file fails here.
            assertFalse(translated.isEmpty());
            for (Map.Entry<String, List<String>> e : translated.entrySet()) {
                // A key missing from English gives null and fails. Sorted lists allow positional
                // arguments to be reordered, but their number and types must match.
                assertEquals(lang + " " + e.getKey(), english.get(e.getKey()), e.getValue());
            }
        }
    }

    /** Per string, plural quantity or array item ("name/quantity", "name/index"): its sorted format arguments. */
    private static Map<String, List<String>> formatArguments(File... files) throws Exception {
        // The pattern matches an optional position such as "1$", flags, width, precision and a
        // conversion letter or "%". So "%1$s", "%.2f" and "%%" are all found.
        Pattern arg = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");
        Map<String, List<String>> out = new HashMap<>();
        for (File f : files) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Text nodes, and resources marked formatted="false", are skipped.
                if (!(nodes.item(i) instanceof Element) || ((Element) nodes.item(i)).getAttribute("formatted").equals("false")) continue;
                Element e = (Element) nodes.item(i);
                NodeList items = e.getElementsByTagName("item");
                // Math.max gives at least one pass, so an element with no items is read from its
                // own text.
                for (int k = 0; k < Math.max(1, items.getLength()); k++) {
                    Element item = items.getLength() == 0 ? e : (Element) items.item(k);
                    // Keys look like "title" for a plain string, "days/one" for a plural quantity
                    // and "labels/2" for the array item at index 2.
                    String key = e.getAttribute("name") + (items.getLength() == 0 ? "" : "/" + (item.hasAttribute("quantity") ? item.getAttribute("quantity") : k));
                    List<String> found = new ArrayList<>();
                    Matcher m = arg.matcher(item.getTextContent());
                    while (m.find()) found.add(m.group());
                    // Sorting makes the order in which a translation uses its arguments
                    // irrelevant.
                    Collections.sort(found);
                    out.put(key, found);
                }
            }
        }
        return out;
    }

    @Test
    public void thePromoBannerShowsOncePerDay() {
        // The banner is switched on for this test, and every getBanner call is counted.
        rule.backend.seed.getAsJsonObject("banner").addProperty("on", true);
        AtomicInteger asked = rule.count("getBanner");
        home();
        rule.await(() -> dialogWith("Festive bonus week") != null);
        dialogWith("Festive bonus week").dismiss();
        // A new process the same day asks again but shows nothing.
        ReflectionHelpers.setStaticField(BannerPopup.class, "shownThisRun", false);
        home();
        rule.await(() -> asked.get() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // getBanner was asked a second time, but no banner is shown.
        assertNull(dialogWith("Festive bonus week"));
    }

    @Test
    public void aFreshStartShowsTheFestivalCardAfterTheBanner() {
        AtomicInteger banner = rule.count("getBanner");
        home();
        rule.await(() -> dialogWith("Merry Christmas") != null);
        // The festival card comes after the banner, and the banner is fetched only once.
        assertEquals(1, banner.get());
        Dialog card = dialogWith("Merry Christmas");
        View view = card.getWindow().getDecorView();
        assertEquals("🎄", text(view, R.id.fest_emoji));
        assertEquals("Wishing you and your family a joyful season.", text(view, R.id.fest_text));
        ConfettiView confetti = card.findViewById(R.id.fest_confetti);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ReflectionHelpers.getField(confetti, "clock"));
        card.findViewById(R.id.fest_close).performClick();
        assertFalse(card.isShowing());
        assertNull(ReflectionHelpers.getField(confetti, "clock"));
    }

    @Test
    public void noFestivalOrAFailedCallShowsNothingAndStartUpRunsOn() {
        AtomicInteger banner = rule.count("getBanner");
        rule.backend.seed.getAsJsonObject("festival").addProperty("on", false);
        home();
        rule.await(() -> banner.get() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogWith("Merry Christmas"));
        // DISCONNECT_AT_START drops the connection before any reply, so the festival call fails.
        rule.backend.on("getFestival", r -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        home();
        rule.await(() -> banner.get() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed call and an idle, the banner count is still exactly 2 and no festival
        // card appears.
        assertEquals(2, banner.get());
        assertNull(dialogWith("Merry Christmas"));
    }

    @Test
    public void remoteConfigColoursPaintTheToolbarAndDrawerHeader() {
        DrawerActivity a = home().get();
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        // The remote config paints the toolbar 0xFF1D4ED8, and the drawer header is checked for
        // 0xFF172554.
        rule.await(() -> ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor() == 0xFF1D4ED8);
        assertEquals(0xFF172554, ((ColorDrawable) header.getBackground()).getColor());
    }

    @Test
    public void celebrationPlaysOverTheScreenThenGoesAway() {
        MainDActivity a = Robolectric.buildActivity(MainDActivity.class).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // burst returns true and adds a LottieAnimationView as the last child of the content view.
        assertTrue(Celebration.burst(a, R.raw.lottie_win));
        ((com.airbnb.lottie.LottieAnimationView) content.getChildAt(before)).cancelAnimation();
        // Once the animation is cancelled, the view removes itself and the child count returns to
        // its earlier value.
        rule.await(() -> content.getChildCount() == before);
    }
}
