package com.zalvetec.sgonline;

import static com.zalvetec.sgonline.BackendRule.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvetec.sgonline.api.response.MyPermissions;
import com.zalvetec.sgonline.backend.Backend;

import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Slot lists, bet-type grids, the bid slip and the Jackpot bid list against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BetsTest {

    static final String MOBILE = "9876543210";

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void signIn() {
        rule.signIn(MOBILE);
        PermissionsCache.set(rule.app(), new MyPermissions()); // every game and screen allowed
        clockAt(8, 0);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void slotListPlaysInIndiaWithAutomaticTimeAndOpensTheChart() {
        // A slot late enough to still be running at any hour of the test day. It becomes the
        // fourth row, which row(list, 3) reads below.
        JsonObject late = new JsonObject();
        late.addProperty("id", "29");
        late.addProperty("time", "11:59 PM");
        late.add("results", new JsonArray());
        rule.backend.seed.getAsJsonArray("jackpot").add(late);
        // Play is checked against both the zone and automatic time, so both are set before the
        // screen opens.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Settings.Global.putInt(rule.app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ABActivity a = Robolectric.buildActivity(ABActivity.class, new Intent().putExtra("gm", "ab")).setup().get();
        RecyclerView list = a.findViewById(R.id.abgamesRecycler);
        TextView wallet = a.findViewById(R.id.aball_wallet);
        rule.await(() -> list.getAdapter() != null && wallet.length() > 0);
        // The seed balance as the screen shows it after its refresh, with two decimals.
        assertEquals("1000.00", WalletText.raw(wallet));
        View slot = row(list, 3);
        // Title, result and status of the late slot, joined by spaces. The result is a placeholder
        // because the slot has no results.
        assertEquals("11:59 PM *** Game is running for today", BackendRule.text(slot, R.id.title_gn) + " "
                + BackendRule.text(slot, R.id.game_result) + " " + BackendRule.text(slot, R.id.game_status));

        slot.findViewById(R.id.playnow).performClick();
        Intent grid = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectJackpotGameActivity.class.getName(), grid.getComponent().getClassName());
        // The slot's id, name, time and type reach the Jackpot grid as string extras.
        assertEquals("29 Jackpot 11:59 PM normal", extras(grid, "gmpos", "gmnm", "gmtime", "gmtype"));
        slot.findViewById(R.id.tv_info).performClick();
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("29 ab", extras(chart, "chart_oid", "chart_mode"));

        // Without automatic time Play asks for it; outside India it is refused.
        Settings.Global.putInt(rule.app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        slot.findViewById(R.id.playnow).performClick();
        // No grid opens; the refusal shows as an alert instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Please update automatic date and time settings.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        slot.findViewById(R.id.playnow).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // With a default zone outside India, Play shows the not-in-region message in the app's
        // result dialog.
        assertEquals(a.getString(R.string.not_in_region), text(R.id.res_message));
    }

    @Test
    public void slotTimesAndTheDateCheckKeepToTheServersFormInAnyPhoneLanguage() {
        // A midnight slot the server still runs while the phone's clock is past it.
        JsonObject midnight = new JsonObject();
        midnight.addProperty("id", "30");
        midnight.addProperty("time", "12:00 AM");
        midnight.add("results", new JsonArray());
        rule.backend.seed.getAsJsonArray("jackpot").add(midnight);
        Backend.Handler slots = rule.backend.handlers.get("getGamesNames"), check = rule.backend.handlers.get("getUserData");
        rule.backend.on("getGamesNames", r -> {
            JsonArray all = (JsonArray) slots.handle(r);
            all.get(3).getAsJsonObject().addProperty("tymstatus", "1");
            return all;
        });
        List<String> sent = new CopyOnWriteArrayList<>();
        // Records the date field of each getUserData request before the normal reply, so its form
        // can be checked after the loop.
        rule.backend.on("getUserData", r -> {
            sent.add(r.get("date"));
            return check.handle(r);
        });
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Settings.Global.putInt(rule.app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Locale locale = Locale.getDefault();
        try {
            // Kannada names AM and PM in its own words; Marathi writes Devanagari digits.
            for (String lang : new String[]{"kn", "mr"}) {
                Locale.setDefault(Locale.forLanguageTag(lang));
                // The count before this screen opens; the await below needs a new getUserData call
                // from this screen.
                int asked = sent.size();
                ABActivity a = Robolectric.buildActivity(ABActivity.class, new Intent().putExtra("gm", "ab")).setup().get();
                RecyclerView list = a.findViewById(R.id.abgamesRecycler);
                // Four rows means the midnight slot has arrived, and a larger sent size means this
                // screen has made its date check.
                rule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && sent.size() > asked);
                row(list, 3).findViewById(R.id.playnow).performClick();
                // The language is the assertion message, so a failure names the locale. No screen
                // may start for the midnight slot.
                assertNull(lang, shadowOf(a).getNextStartedActivity());
            }
        } finally {
            // Restores the locale even if an assertion failed, so later tests run in the original
            // language.
            Locale.setDefault(locale);
        }
        // LocalDate.now uses the Asia/Kolkata default set above, which restoreZone undoes only
        // after the test. Two entries are expected, one per language, both in dd-MM-yyyy with
        // Western digits.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertEquals(Arrays.asList(today, today), sent);
    }

    @Test
    public void gridsRefreshTheWalletAndOpenTheSlipWithTheirExtras() {
        // A balance different from the slip's default 1000, so the await proves the grid fetched
        // it.
        rule.backend.users.get(MOBILE).wallet = 750;
        SelectKgGameActivity kg = Robolectric.buildActivity(SelectKgGameActivity.class, new Intent()
                .putExtra("gmpos", "1").putExtra("gmnm", "Morning Star").putExtra("gmtype", "jd")).setup().get();
        rule.await(() -> WalletText.raw(kg.textViewWallet).equals("750.00"));
        assertEquals(17, kg.items.size()); // "jd" hides the 13 types that need the open session
        View tile = row(kg.betGrid, 0);
        // The first tile's card colour is the soft variant of the palette colour, compared as the
        // default of its colour state list.
        assertEquals(TilePalette.soft(Color.parseColor("#7F7308")),
                ((CardView) tile).getCardBackgroundColor().getDefaultColor());
        tile.performClick();
        Intent slip = shadowOf(kg).getNextStartedActivity();
        assertEquals(SetGamePoint.class.getName(), slip.getComponent().getClassName());
        // The tile's code travels as subgmtype, together with the market extras and the refreshed
        // wallet text.
        assertEquals("1 jd 13 Morning Star 750.00", extras(slip, "gmpos", "gmtype", "subgmtype", "gmnm", "wallet"));

        Intent slot = new Intent().putExtra("gmpos", "21").putExtra("gmnm", "Jackpot")
                .putExtra("gmtime", "11:00 AM").putExtra("gmtype", "normal");
        SelectJackpotGameActivity jp = Robolectric.buildActivity(SelectJackpotGameActivity.class, slot).setup().get();
        row(jp.betGrid, 1).performClick();
        assertEquals("21 15 Jackpot 11:00 AM", extras(shadowOf(jp).getNextStartedActivity(),
                "gmpos", "subgmtype", "gmnm", "gmtime"));
        // putExtra changes and returns the same intent, so the Starline grid gets the Jackpot
        // extras with gmpos and gmnm replaced.
        SelectKsGameActivity ks = Robolectric.buildActivity(SelectKsGameActivity.class, slot.putExtra("gmpos", "11")
                .putExtra("gmnm", "Starline")).setup().get();
        row(ks.betGrid, 0).performClick();
        assertEquals("11 9 Starline 11:00 AM", extras(shadowOf(ks).getNextStartedActivity(),
                "gmpos", "subgmtype", "gmnm", "gmtime"));
    }

    @Test
    public void slipPlacesMarketStarlineAndJackpotBids() {
        // Market: the ten-key pad adds single digits at the points typed; a row can be removed.
        SetGamePoint s = slip("1", "Morning Star", "normal", "1", null);
        // Points are typed before the pad keys, because each key adds its digit at the points then
        // in the field.
        s.editTextPoints.setText("10");
        for (int key : new int[]{R.id.key_3, R.id.key_7, R.id.key_9}) s.findViewById(key).performClick();
        // The pad key's badge shows the points now bid on that digit.
        assertEquals("10", BackendRule.text(s.findViewById(R.id.sp_pad), R.id.badge_3));
        row(s.recyclerView, 2).findViewById(R.id.delete_data).performClick();
        // Two bids at 10 points each make a total of 20.
        assertEquals("SUBMIT (bids : 2, amt : 20)", s.buttonSubmit.getText().toString());
        assertEquals("2 bids placed", place(s));
        assertEquals("kg 1 3 3 10 open pending|kg 1 7 3 10 open pending", bids());
        assertEquals(980, rule.backend.users.get(MOBILE).wallet, 0);
        // The result dialog's first button goes back to the market's bet-type grid.
        ShadowDialog.getLatestDialog().findViewById(R.id.res_button).performClick();
        assertEquals(SelectKgGameActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // Starline: one batch on the slot, points from a quick chip, the slot's countdown shown.
        rule.backend.bids.clear();
        SetGamePoint k = slip("11", "Starline", "normal", "3", "10:00 AM");
        // Waits until the countdown is showing before adding anything.
        rule.await(() -> k.findViewById(R.id.bet_clock).getVisibility() == View.VISIBLE);
        k.editTextNumber.setText("128");
        ((ViewGroup) k.findViewById(R.id.pts_chips)).getChildAt(1).performClick();
        // The bid below records 50 points, which come from the second quick chip tapped just
        // above.
        k.buttonAdd.performClick();
        assertEquals("1 bid placed", place(k));
        // Starline bids carry no session, hence the double space between the points and the
        // status.
        assertEquals("ks 11 128 5 50  pending", bids());
        ShadowDialog.getLatestDialog().findViewById(R.id.res_button2).performClick();
        // The second result button starts a screen whose "open" extra is history.
        assertEquals("history", shadowOf(k).getNextStartedActivity().getStringExtra("open"));

        // Jackpot: one sendGames per bid.
        rule.backend.bids.clear();
        SetGamePoint j = slip("21", "Jackpot", "normal", "2", "11:00 AM");
        add(j, "45", "20");
        add(j, "07", "15");
        assertEquals("2 bids placed", place(j));
        assertEquals("ab 21 07 4 15  pending|ab 21 45 4 20  pending", bids());
        // The earlier sections spent 20 and 50, so 1000 - 20 - 50 - 15 - 20 = 895.
        assertEquals(895, rule.backend.users.get(MOBILE).wallet, 0);
    }

    @Test
    public void jackpotBidListFromTheJodiTilePlacesBidsOneByOne() {
        PlayGamesActivity p = bidList();
        // A one-digit number is padded to two digits: 7 is recorded as 07.
        add(p, "7", "10");
        add(p, "45", "20");
        p.buttonSubmit.performClick();
        // The review dialog's save button confirms the submission.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        // Waits on the title because the bids go out one request at a time.
        rule.await(() -> "2 bids placed".equals(text(R.id.res_title)));
        assertEquals("ab 21 07 4 10  pending|ab 21 45 4 20  pending", bids());
        assertEquals(970, rule.backend.users.get(MOBILE).wallet, 0);
        assertEquals("970.00", WalletText.raw(p.textViewWallet));
    }

    @Test
    public void eachBetTypeGeneratesItsNumbers() {
        // Each result reads numbers/type codes. For example, sub 7 with 1234 adds the four
        // three-digit combinations 123, 124, 134 and 234 under code 5.
        assertEquals("4/3", gen("1", "4", null, null));
        assertEquals("45/4", gen("2", "45", null, null));
        assertEquals("128/5", gen("3", "128", null, null));
        assertEquals("128/9", gen("3", "128", null, s -> s.radioButtonClose.setChecked(true)));
        assertEquals("112/6", gen("4", "112", null, null));
        assertEquals("777/7", gen("5", "777", null, null));
        // More than ten bids collapse to count:first..last, so 12:128..678 means twelve bids from
        // 128 to 678.
        assertEquals("12:128..678/5", gen("6", "1", null, null));
        assertEquals("123,124,134,234/5", gen("7", "1234", null, null));
        assertEquals("12:112..344/6", gen("8", "1234", null, null));
        // Types with no typed number pick through a control first, here a card click or a spinner
        // selection.
        assertEquals("1,3,5,7,9/3", gen("9", null, null, s -> s.cardViewo.performClick()));
        assertEquals("12,17,21,26,62,67,71,76/4", gen("10", null, null, s -> s.jd_spinner.setSelection(1)));
        assertEquals("11,22,33,44,55,66,77,88,99,00/4", gen("11", null, null, s -> s.cardViewo.performClick()));
        assertEquals("5/3", gen("12", "5", null, null));
        assertEquals("112/6", gen("13", "112", null, null));
        assertEquals("11:01..91/4", gen("14", "1", null, null));
        assertEquals("45/4", gen("15", "45", null, null));
        // Two-input types use editText_close_ank as well: 12 and 34 pair each digit of one with
        // each digit of the other.
        assertEquals("13,14,23,24/4", gen("16", "12", "34", null));
        assertEquals("19:30..97/4", gen("17", "3", "7", null));
        assertEquals("12:128..678/5", gen("18", "1", null, null));
        assertEquals("100,119,155,227,335,344,399,588,669/6", gen("19", "1", null, null));
        // A batch may carry several codes, listed in the order they first appear.
        assertEquals("120,112,122,123,124,125,126,127,128,129/5,6", gen("20", "12", null, null));
        assertEquals("123,128,137,178,236,268,367,678/5", gen("21", "123", null, null));
        assertEquals("36:130..367/5", gen("22", "3", null, null));
        assertEquals("18:113..399/6", gen("23", "3", null, null));
        assertEquals("123-6/21", gen("24", "123", "6", null));
        assertEquals("123-456/23", gen("25", "123", "456", null));
        assertEquals("6-123/22", gen("26", "6", "123", null));
        assertEquals("48:123-100..678-556/23", gen("27", "123", "100", null));
        assertEquals("123-6,128-6,137-6,178-6,236-6,268-6,367-6,678-6/21", gen("28", "123", "6", null));
        assertEquals("6-123,6-128,6-137,6-178,6-236,6-268,6-367,6-678/22", gen("29", "6", "123", null));
        // Choice bids come from the two side fields rather than the number field.
        Consumer<SetGamePoint> choice = s -> {
            s.etChoiceLeft.setText("1");
            s.etChoiceRight.setText("89");
        };
        assertEquals("13:128..189/5", gen("30", null, null, choice));
        // The same choice with close checked turns code 5 into 9, as with sub 3 above.
        assertEquals("13:128..189/9", gen("30", null, null, choice.andThen(s -> s.radioButtonClose.setChecked(true))));
    }

    @Test
    public void pointsUnderFiveAndOverTheWalletAreRefused() {
        SetGamePoint s = slip("1", "Morning Star", "normal", "2", null);
        // Four points is below the minimum, so nothing is added.
        add(s, "45", "4");
        assertEquals(0, s.betlist.size());
        s.editTextPoints.setText("5");
        s.buttonAdd.performClick();
        assertEquals(1, s.betlist.size());
        // 2000 is over the slip's 1000 wallet, so the row is refused with the low-balance dialog.
        add(s, "46", "2000");
        assertEquals(1, s.betlist.size());
        assertEquals(s.getString(R.string.sgp_low_balance_title), text(R.id.res_title));

        // A generated batch passes the one-stake check; submit then asks for money.
        s = slip("1", "Morning Star", "normal", "14", null);
        // Sub 14 with digit 1 adds 11 bids at 95 points each, 1045 in all. Each stake is under
        // 1000 but the sum is not, so submit refuses.
        add(s, "1", "95");
        s.buttonSubmit.performClick();
        assertEquals(s.getString(R.string.bet_low_balance_title), text(R.id.res_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.res_button).performClick();
        assertEquals("addmoney", shadowOf(s).getNextStartedActivity().getStringExtra("open"));

        // The server holds less than the app shows: it refuses the whole batch, the wallet comes back.
        rule.backend.users.get(MOBILE).wallet = 50;
        s = slip("1", "Morning Star", "normal", "2", null);
        add(s, "45", "30");
        add(s, "46", "30");
        assertEquals(s.getString(R.string.bet_failed_title), place(s));
        assertEquals("Insufficient balance", text(R.id.res_message));
        // After the refusal, the wallet text returns to the 1000 the slip started with.
        assertEquals("1000.00", WalletText.raw(s.textViewWallet));
        assertEquals("", bids());
    }

    @Test
    public void closedSessionsAndSlotsAreRefused() {
        clockAt(18, 0); // Evening Mahal's open session is over, its close session runs
        SetGamePoint s = slip("3", "Evening Mahal", "normal", "3", null);
        add(s, "128", "10");
        assertEquals(s.getString(R.string.bet_failed_title), place(s));
        assertEquals("Evening Mahal open is closed", text(R.id.res_message));
        assertEquals("1000.00", WalletText.raw(s.textViewWallet));
        // In the close session the same bid goes through under code 9, as sub 3 does in the
        // generator test.
        s.radioButtonClose.setChecked(true);
        add(s, "128", "10");
        assertEquals("1 bid placed", place(s));
        assertEquals("kg 3 128 9 10 close pending", bids());

        // At 18:00 the 11:00 AM Jackpot slot is over, so its bid is refused with the generic
        // no-bid body.
        SetGamePoint j = slip("21", "Jackpot", "normal", "2", "11:00 AM");
        add(j, "45", "10");
        assertEquals(j.getString(R.string.bet_failed_title), place(j));
        assertEquals(j.getString(R.string.bet_none_body), text(R.id.res_message));
        assertEquals("1000.00", WalletText.raw(j.textViewWallet));
        // Only the Evening Mahal close bid of 10 was taken; the refused Jackpot bid cost nothing.
        assertEquals(990, rule.backend.users.get(MOBILE).wallet, 0);
    }

    @Test
    public void jackpotBidsArePartlyAccepted() {
        // The slip sends all at once: the refused bid's points come back and stay out of the total.
        rule.backend.users.get(MOBILE).wallet = 25; // the app still shows 1000
        SetGamePoint s = slip("21", "Jackpot", "normal", "2", "11:00 AM");
        add(s, "11", "10");
        add(s, "12", "10");
        add(s, "13", "10");
        assertEquals("2 bids placed", place(s));
        ViewGroup details = ShadowDialog.getLatestDialog().findViewById(R.id.res_details);
        // The third row of the result details shows the accepted total, 20, not the 30 submitted.
        assertEquals("₹20", ((TextView) ((ViewGroup) details.getChildAt(2)).getChildAt(1)).getText().toString());
        assertEquals("980.00", WalletText.raw(s.textViewWallet));
        assertEquals(5, rule.backend.users.get(MOBILE).wallet, 0);

        // The bid list places one by one: the third finds the wallet short and stays listed.
        rule.backend.users.get(MOBILE).wallet = 25;
        PlayGamesActivity p = bidList();
        add(p, "1", "10");
        add(p, "2", "10");
        add(p, "3", "10");
        p.buttonSubmit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        rule.await(() -> "2 bids placed".equals(text(R.id.res_title)));
        assertEquals(p.getString(R.string.bet_partial_body, 1), text(R.id.res_message));
        // Numbers 1 to 3 are padded, so the refused third bid is 03 and is the only one still
        // listed.
        assertEquals("03", p.bids.get(0)[0]);
        assertEquals(1, p.bids.size());
        assertEquals("5.00", WalletText.raw(p.textViewWallet));
        assertEquals(5, rule.backend.users.get(MOBILE).wallet, 0);

        // The network fails on the second: the placed first leaves the list and the wallet.
        rule.backend.users.get(MOBILE).wallet = 1000;
        Backend.Handler send = rule.backend.handlers.get("sendGames");
        AtomicInteger calls = new AtomicInteger();
        // The first sendGames passes through; every later one drops the connection before any
        // reply.
        rule.backend.on("sendGames", r -> calls.incrementAndGet() == 1 ? send.handle(r)
                : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        PlayGamesActivity q = bidList();
        add(q, "4", "10");
        add(q, "5", "10");
        q.buttonSubmit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        // Only the first bid lands. The failed 05 stays listed, and both wallets fall by its 10.
        rule.await(() -> "1 bid placed".equals(text(R.id.res_title)));
        assertEquals("05", q.bids.get(0)[0]);
        assertEquals(1, q.bids.size());
        assertEquals("990.00", WalletText.raw(q.textViewWallet));
        assertEquals(990, rule.backend.users.get(MOBILE).wallet, 0);
    }

    private void clockAt(int hour, int minute) {
        rule.backend.clock = Clock.fixed(LocalDate.now(Backend.IST).atTime(hour, minute)
                .atZone(Backend.IST).toInstant(), Backend.IST);
    }

    private SetGamePoint slip(String pos, String name, String gmtype, String sub, String gmtime) {
        Intent i = new Intent(rule.app(), SetGamePoint.class).putExtra("gmpos", pos).putExtra("gmnm", name)
                .putExtra("gmtype", gmtype).putExtra("subgmtype", sub).putExtra("wallet", "1000")
                .putExtra("gmtime", gmtime);
        return Robolectric.buildActivity(SetGamePoint.class, i).setup().get();
    }

    /** The bid list as the Jackpot grid's Jodi tile starts it. */
    private PlayGamesActivity bidList() {
        SelectJackpotGameActivity jp = Robolectric.buildActivity(SelectJackpotGameActivity.class, new Intent()
                .putExtra("gmpos", "21").putExtra("gmnm", "Jackpot").putExtra("gmtype", "normal")).setup().get();
        // The Jodi tile is tapped only after the progress bar hides, that is, once the wallet
        // refresh has finished.
        rule.await(() -> jp.progressBar.getVisibility() == View.GONE); // the wallet refreshed
        row(jp.betGrid, 0).performClick();
        Intent start = shadowOf(jp).getNextStartedActivity();
        assertEquals(PlayGamesActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(PlayGamesActivity.class, start).setup().get();
    }

    private static void add(SetGamePoint s, String number, String points) {
        s.editTextNumber.setText(number);
        s.editTextPoints.setText(points);
        s.buttonAdd.performClick();
    }

    private static void add(PlayGamesActivity p, String number, String points) {
        p.editTextNumber.setText(number);
        p.editTextpts.setText(points);
        p.buttonAdd.performClick();
    }

    /**
     * One add of a bet type on a market at 10 points: "numbers/codes", or "count:first..last/codes"
     * for more than ten bids. Pad and bulk types add as the number is typed, after the points.
     */
    private String gen(String sub, String number, String second, Consumer<SetGamePoint> pick) {
        SetGamePoint s = slip("1", "Morning Star", "normal", sub, null);
        // The sub types that add on typing. For these the points go in first; for the rest, Add is
        // pressed last.
        boolean typed = Arrays.asList("1", "12", "15", "18", "19", "20", "22", "23").contains(sub);
        if (pick != null) pick.accept(s);
        if (typed) s.editTextPoints.setText("10");
        if (number != null) s.editTextNumber.setText(number);
        if (second != null) s.editText_close_ank.setText(second);
        if (!typed) {
            s.editTextPoints.setText("10");
            s.buttonAdd.performClick();
        }
        List<String> numbers = new ArrayList<>(), codes = new ArrayList<>();
        for (String[] bid : s.betlist) {
            numbers.add(bid[0]);
            // Codes are collected without duplicates, in the order they first appear; sub 20, for
            // example, yields 5,6.
            if (!codes.contains(bid[2])) codes.add(bid[2]);
        }
        // Twelve bids from 128 to 678 give 12:128..678; ten or fewer are listed in full.
        String head = numbers.size() <= 10 ? String.join(",", numbers)
                : numbers.size() + ":" + numbers.get(0) + ".." + numbers.get(numbers.size() - 1);
        return head + "/" + String.join(",", codes);
    }

    /** Opens the review, places the slip and returns the result dialog's title. */
    private String place(SetGamePoint s) {
        s.buttonSubmit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        // Waits until the latest dialog has a title view, since placing the bids goes over the
        // network.
        rule.await(() -> text(R.id.res_title) != null);
        return text(R.id.res_title);
    }

    /** The backend's bids, sorted: game, market or slot, number, type code, points, session, status. */
    private String bids() {
        List<String> out = new ArrayList<>();
        for (Backend.Bid b : rule.backend.bids) {
            // Points are cast to long so that 10.0 prints as 10. An empty session leaves two
            // spaces.
            out.add(b.game + " " + b.marketId + " " + b.number + " " + b.type + " " + (long) b.points + " "
                    + b.session + " " + b.status);
        }
        Collections.sort(out);
        return String.join("|", out);
    }

    /** The row at an adapter position, after a layout pass. */
    private static View row(RecyclerView rv, int position) {
        // A 4000-pixel-tall layout gives the rows view holders; findViewHolderForAdapterPosition
        // returns null for a row that was not laid out.
        layOut(rv, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A text view of the latest dialog, or null. */
    private static String text(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the dialog lacks that view, which the await in
        // place relies on.
        TextView t = d == null ? null : d.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    private static String extras(Intent i, String... keys) {
        List<String> out = new ArrayList<>();
        // A missing extra shows up as the text "null" in the joined string.
        for (String k : keys) out.add(i.getStringExtra(k));
        return String.join(" ", out);
    }
}
