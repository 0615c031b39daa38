/*
 * Robolectric tests drive the wallet screens of DrawerActivity, PassbookActivity and
 * ReferralActivity against the Backend held by a BackendRule, whose handlers answer the app's Api
 * calls and whose clock, ledger, wallet and requests the tests set and inspect. Each test starts
 * signed in as RAVI at noon IST today, builds server state through helpers such as request, bank
 * and backend.move, then opens a screen, clicks views, waits with rule.await until the UI matches
 * the server, and asserts texts and server state. hold and release gate one endpoint's replies on
 * a latch so a test can act while a load is still in flight. tearDown clears the permissions cache
 * so a permission set stored by one test does not reach the next.
 */
package com.zalvetec.sgonline;

import static com.zalvetec.sgonline.BackendRule.dialogWith;
import static com.zalvetec.sgonline.BackendRule.layOut;
import static com.zalvetec.sgonline.BackendRule.shows;
import static com.zalvetec.sgonline.BackendRule.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.zalvetec.sgonline.api.files.Api;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.MyPermissions;
import com.zalvetec.sgonline.backend.Backend;
import com.zalvetec.sgonline.fragments.WalletFragment;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The wallet: tab, add money, withdraw, bank details, statement, passbook and wallet pushes, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Phone number used as the sign-in id, as the account argument of requests, and as the key
     * into the backend's auth codes and banks maps.
     */
    private static final String RAVI = "9876543210";

    /**
     * The rule owns the backend; tests reach its clock, handlers, ledger and wallet through
     * rule.backend.
     */
    @Rule public BackendRule rule = new BackendRule();
    /**
     * The user record returned by signIn; its wallet field is read to check the server balance and
     * is also written directly to change it, as the pull-to-refresh step does.
     */
    private Backend.User ravi;

    @Before
    public void setUp() {
        // Noon today IST sits inside the 08:00 AM to 10:00 PM window the withdraw screen reports,
        // so withdraw tests can submit; tests needing another time call at again.
        at(0, "12:00");
        // The framework's clock (statement day headers) reads the real day.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Signed in before every test; the referral test signs in a second number and then signs
        // back in as RAVI.
        ravi = rule.signIn(RAVI);
    }

    @After
    public void tearDown() {
        // Clears the permissions the wallet tab test stores to mask the balance.
        PermissionsCache.set(rule.app(), null);
    }

    /** Puts the stand-in's clock at this IST time, this many days back. */
    private void at(int daysAgo, String time) {
        // Clock.fixed means backend time never moves during a test; for example at(1, "12:00") is
        // yesterday noon IST, which lets a test place ledger entries on an earlier day.
        rule.backend.clock = Clock.fixed(LocalDate.now().minusDays(daysAgo).atTime(LocalTime.parse(time))
                .atZone(Backend.IST).toInstant(), Backend.IST);
    }

    private Api api() {
        // The same Api singleton the app uses, so these calls reach the rule's backend like the
        // app's own.
        return UrlFile.getInstance().getMyApi();
    }

    /** A withdrawal placed through the endpoint, as the app places it. */
    private void request(String amount) throws Exception {
        // Sends the bank details that bank() stores and runs the call synchronously; asserting
        // status "true" makes a refused request fail here, at setup, instead of in a later
        // assertion.
        assertEquals("true", api().sendReq(RAVI, "Ravi Kumar", "001234567890", "SBIN0001234", "test-session", amount, null)
                .execute().body().getStatus());
    }

    /** Bank details as the Bank screen leaves them. */
    private void bank() {
        // commit writes synchronously, so the values are in place before the next screen reads
        // them; these four keys are the ones the bank-details test checks after a save.
        rule.prefs().edit().putString("ahn", "Ravi Kumar").putString("accno", "001234567890").putString("ifsc", "SBIN0001234")
                .putString("bank", "State Bank").commit();
    }

    private DrawerActivity shell() {
        // setup runs the activity through create, start and resume, so its views exist and respond
        // to clicks.
        return Robolectric.buildActivity(DrawerActivity.class).setup().get();
    }

    /** Opens a drill-in screen and returns its view. */
    private static View open(DrawerActivity a, int id) {
        a.displaySelectedScreen(id);
        // The lookup relies on displaySelectedScreen having added the fragment with tag "screen:"
        // plus id by the time it returns; if not, findFragmentByTag gives null and getView throws.
        return a.getSupportFragmentManager().findFragmentByTag("screen:" + id).getView();
    }

    private Dialog awaitDialog(String s) {
        // await's condition only returns a boolean, so the dialog is looked up again once it is
        // known to be showing.
        rule.await(() -> dialogWith(s) != null);
        return dialogWith(s);
    }

    /** Lays the list out tall enough for every item. */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // A 6000-pixel height lets the RecyclerView bind every row as a child; with a short
        // height, getChildAt would only see the rows on screen.
        layOut(rv, 6000);
        return rv;
    }

    /** The withdraw screen, past its notice. */
    private View withdraw(DrawerActivity a) {
        View w = open(a, R.id.nav_withdrawpoints);
        // Every withdraw visit first shows a notice dialog, and the form is only reached after its
        // accept button.
        awaitDialog("Got it").findViewById(R.id.wn_accept).performClick();
        // A non-empty note under the form is the sign the screen has finished loading its window
        // text.
        rule.await(() -> !text(w, R.id.tvNoteWith).isEmpty());
        return w;
    }

    private void submit(View w, String amount) {
        ((EditText) w.findViewById(R.id.et_add_moneywallet)).setText(amount);
        // Clicking runs the screen's checks in order: amount, then bank details, then minimum, as
        // the rules test shows.
        w.findViewById(R.id.btn_withdrawMoney).performClick();
    }

    /** A UPI app on the phone: it takes upi://pay links. */
    private void upiApp() throws Exception {
        ComponentName app = new ComponentName("test.upi", "test.upi.Pay");
        ShadowPackageManager pm = shadowOf(rule.app().getPackageManager());
        // Registers one activity that handles VIEW intents with the upi scheme, so the app's
        // payment dialog lists exactly one app, which pay asserts.
        pm.addActivityIfNotPresent(app);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addDataScheme("upi");
        pm.addIntentFilterForActivity(app, f);
    }

    /** Picks the UPI app on the Add money screen; returns the payment link it was opened with. */
    private Intent pay(DrawerActivity a, View screen) {
        screen.findViewById(R.id.btn_proceed_pay).performClick();
        // Proceeding shows a dialog whose pm_groups view holds one child per installed UPI app.
        ViewGroup apps = ShadowDialog.getLatestDialog().findViewById(R.id.pm_groups);
        assertEquals(1, apps.getChildCount());
        apps.getChildAt(0).performClick();
        // The app starts the chosen UPI app for a result; the returned intent's data carries the
        // pa, am and tr query parameters the tests read.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Holds the endpoint's replies until the returned gate opens. */
    private CountDownLatch hold(String endpoint) {
        CountDownLatch gate = new CountDownLatch(1);
        // The current handler is captured before it is replaced, so the wrapper delegates to
        // whatever answered before, including one set with on() just earlier.
        Backend.Handler h = rule.backend.handlers.get(endpoint);
        rule.backend.on(endpoint, r -> {
            // Blocks the backend's reply for up to 10 seconds; the boolean result is ignored, so
            // if the gate never opens the reply still goes out after the timeout.
            gate.await(10, TimeUnit.SECONDS);
            return h.handle(r);
        });
        return gate;
    }

    /** Opens the gate and runs the main looper for a while, so the held replies arrive. */
    private void release(CountDownLatch gate) {
        gate.countDown();
        // Opening the gate alone is not enough, because the replies are delivered on the main
        // looper, which settle runs for 1500 ms.
        rule.settle(1500);
    }

    /** Goes back from the screen on top until its fragment has left the activity. */
    private void back(DrawerActivity a, int id) {
        // The fragment is captured before going back, because afterwards the tag lookup may no
        // longer find it.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("screen:" + id);
        a.getOnBackPressedDispatcher().onBackPressed();
        rule.await(() -> {
            // Idles the main looper 50 ms per check so the back transaction can run; the loop ends
            // once the fragment is detached, which lets the later release test callbacks arriving
            // on a screen already left.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return f.getActivity() == null;
        });
    }

    // ── Jobs ──

    @Test
    public void walletTabShowsBalanceShortcutsActivityAndTheLatestWithdrawal() throws Exception {
        // Starting balance is 1000; the bet of 100 and the request of 600 leave 1000 − 100 − 600 =
        // ₹300.00, the amount the tab is awaited to show.
        rule.backend.move(ravi, -100, "bets", "Morning Star", "128");
        request("600");
        DrawerActivity a = shell();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(MainNav.WALLET);
        // Bottom-nav tabs are tagged "tab:" plus the item id, unlike drill-in screens, which use
        // "screen:".
        WalletFragment f = (WalletFragment) a.getSupportFragmentManager().findFragmentByTag("tab:" + MainNav.WALLET);
        View tab = f.getView();
        ViewGroup recent = tab.findViewById(R.id.recent_list);
        // Balance, three recent rows and the withdrawal card are awaited together before any of
        // them is asserted.
        rule.await(() -> "₹300.00".equals(text(tab, R.id.wallet_amount)) && recent.getChildCount() == 3
                && tab.findViewById(R.id.wd_card).getVisibility() == View.VISIBLE);
        // Recent activity lists newest first: the withdrawal request at index 0, the bet at index
        // 2.
        assertEquals("Withdrawal requested", text(recent.getChildAt(0), R.id.ra_title));
        assertEquals("Pending", text(recent.getChildAt(0), R.id.ra_pill));
        assertEquals("Morning Star", text(recent.getChildAt(2), R.id.ra_title));
        // The withdrawal card shows whole rupees (₹600), while the balance shows two decimals.
        assertEquals("₹600", text(tab, R.id.wd_amount));
        assertEquals("Pending", text(tab, R.id.wd_pill));
        ViewGroup rows = tab.findViewById(R.id.wallet_rows);
        // Four shortcut rows: index 0 opens the passbook, index 1 is the account statement.
        assertEquals(4, rows.getChildCount());
        assertEquals("Account statement", text(rows.getChildAt(1), R.id.pa_label));
        rows.getChildAt(0).performClick();
        assertEquals(PassbookActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Pull to refresh asks the server again.
        ravi.wallet = 900;
        // Refreshing asks the server again, so the balance written directly on the user, 900,
        // appears.
        f.onRefresh();
        rule.await(() -> "₹900.00".equals(text(tab, R.id.wallet_amount)));
        // Without the wallet permission the balance is masked.
        PermissionsCache.set(rule.app(), new Gson().fromJson("{\"status\":true,\"nav\":{\"wallet\":false}}", MyPermissions.class));
        f.refreshPermissions();
        assertEquals("₹ ••••", text(tab, R.id.wallet_amount));
        // The withdraw shortcut still opens the withdraw screen while the balance is masked.
        tab.findViewById(R.id.wallet_withdraw).performClick();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("screen:" + R.id.nav_withdrawpoints));
        // A quick-add chip opens Add money with its amount.
        ((ViewGroup) tab.findViewById(R.id.qa_row)).getChildAt(1).performClick();
        // The chip at index 1 carries 500, which arrives prefilled in the Add money amount field.
        View add = a.getSupportFragmentManager().findFragmentByTag("screen:" + R.id.nav_addpoints).getView();
        assertEquals("500", text(add, R.id.et_add_moneywallet));
    }

    @Test
    public void addMoneyPaysInAUpiAppAndOnlyAConfirmedPaymentReachesTheWallet() throws Exception {
        upiApp();
        DrawerActivity a = shell();
        // Waits for the app to store the payee address under "upi"; the link built later is
        // checked for that payee in pa.
        rule.await(() -> !rule.prefs().getString("upi", "").isEmpty());
        a.openAddMoney("500");
        View add = a.getSupportFragmentManager().findFragmentByTag("screen:" + R.id.nav_addpoints).getView();
        Intent link = pay(a, add);
        assertEquals("test.upi", link.getPackage());
        // pa is the payee, am the amount in rupees as typed, tr the order reference the server
        // matches payments on.
        assertEquals("sgonline@upi", link.getData().getQueryParameter("pa"));
        assertEquals("500", link.getData().getQueryParameter("am"));
        // The stand-in provider reports the order unpaid: the wallet stays as it was.
        shadowOf(a).receiveResult(link, Activity.RESULT_OK, new Intent());
        // RESULT_OK from the UPI app alone does not credit; the server has not been told this tr
        // was paid, so the app reports it unpaid.
        awaitDialog("Payment not received. Your wallet was not changed.");
        // The third argument is the delta for comparing doubles; the balance stays at 1000.
        assertEquals(1000, ravi.wallet, 0);
        Intent again = pay(a, add);
        // A second payment makes a new link; only its tr is added to the server's paid set, so
        // only this order is confirmed.
        rule.backend.wallet.paid.add(again.getData().getQueryParameter("tr"));
        shadowOf(a).receiveResult(again, Activity.RESULT_OK, new Intent());
        Dialog done = awaitDialog("Money added");
        // 1000 + 500 gives ₹1,500.00, written with a thousands comma and two decimals.
        assertTrue(shows(done.getWindow().getDecorView(), "₹1,500.00"));
        assertEquals(1500, ravi.wallet, 0);
        // The confirmed balance is also cached in prefs under "wallet" as a whole number string.
        assertEquals("1500", rule.prefs().getString("wallet", ""));
    }

    @Test
    public void aReferredFriendsFirstPaidDepositPaysBothReferralBonuses() throws Exception {
        // Asha signed up with Ravi's code RAVI10 and pays ₹600 in a UPI app.
        Backend.User asha = rule.signIn("9811122233");
        upiApp();
        DrawerActivity a = shell();
        rule.await(() -> !rule.prefs().getString("upi", "").isEmpty());
        a.openAddMoney("600");
        Intent link = pay(a, a.getSupportFragmentManager().findFragmentByTag("screen:" + R.id.nav_addpoints).getView());
        rule.backend.wallet.paid.add(link.getData().getQueryParameter("tr"));
        shadowOf(a).receiveResult(link, Activity.RESULT_OK, new Intent());
        awaitDialog("Money added");
        // The first paid deposit of 600 plus a 25 bonus gives 625 for the referred user, and the
        // referrer goes from 1000 to 1050 with a 50 bonus.
        assertEquals(625, asha.wallet, 0);
        assertEquals(1050, ravi.wallet, 0);
        // Signing back in as RAVI lets ReferralActivity show the referrer's side.
        rule.signIn(RAVI);
        ReferralActivity r = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        rule.await(() -> "₹50".equals(text(r.getWindow().getDecorView(), R.id.tv_earned)));
        // The first row of the referral list is the friend whose first deposit earned the bonus.
        View friend = ((ViewGroup) r.findViewById(R.id.container)).getChildAt(0);
        assertEquals("First deposit ₹600", text(friend, R.id.rf_sub));
        assertEquals("+ ₹50", text(friend, R.id.rf_amount));
    }

    @Test
    public void aWithdrawalRequestedInTheAppShowsInThePassbookAndStatementWithItsState() {
        bank();
        DrawerActivity a = shell();
        View w = open(a, R.id.nav_withdrawpoints);
        // The notice states the paying hours and the 500 minimum.
        Dialog notice = awaitDialog("Requests are paid between 8 AM and 10 PM. Minimum withdrawal is 500 points.");
        rule.await(() -> shows(notice.getWindow().getDecorView(), "Withdraw to your bank or UPI"));
        notice.findViewById(R.id.wn_accept).performClick();
        rule.await(() -> "Withdrawals are open from 08:00 AM to 10:00 PM.".equals(text(w, R.id.tvNoteWith)));
        assertEquals("₹1,000.00", text(w, R.id.tv_wd_balance));
        // The account and bank name come from the prefs bank() wrote, on two lines.
        assertEquals("001234567890\nState Bank", text(w, R.id.tv_wd_acc));
        submit(w, "600");
        View pop = awaitDialog("Confirm Withdrawal").getWindow().getDecorView();
        // The confirmation shows the balance after the request, 1000 − 600 = ₹400.00, and only the
        // account's last four digits.
        assertTrue(shows(pop, "₹400.00") && shows(pop, "To A/c ••7890 · State Bank"));
        pop.findViewById(R.id.card_otime).performClick();
        Dialog placed = awaitDialog("Withdrawal requested");
        // The server takes the 600 at request time, before any approval, and leaves the request in
        // state "requested".
        assertEquals(400, ravi.wallet, 0);
        assertEquals("requested", rule.backend.wallet.requests.get(0).state);
        // "View requests" opens the statement, where the request waits for approval.
        placed.findViewById(R.id.res_button2).performClick();
        View st = a.getSupportFragmentManager().findFragmentByTag("screen:" + R.id.nav_transaction).getView();
        // Two items: the day header and the withdrawal row, which is why the row is read at index
        // 1.
        rule.await(() -> ((RecyclerView) st.findViewById(R.id.abgamesRecyclerTransaction)).getAdapter().getItemCount() == 2);
        View row = laidOut(st, R.id.abgamesRecyclerTransaction).getChildAt(1);
        assertEquals("Withdrawal  ·  Pending", text(row, R.id.row_title));
        assertEquals("Pending", text(row, R.id.row_status));
        // The sign before ₹600 is the Unicode minus, not a hyphen, and assertEquals compares it
        // exactly.
        assertEquals("−₹600", text(row, R.id.row_amount));
        // The passbook shows the debit with the request's state.
        PassbookActivity p = Robolectric.buildActivity(PassbookActivity.class).setup().get();
        ViewGroup list = p.findViewById(R.id.container);
        rule.await(() -> list.getChildCount() == 1);
        assertEquals("Withdrawal requested", text(list.getChildAt(0), R.id.pb_title));
        assertEquals("₹600", text(list.getChildAt(0), R.id.pb_debit));
        // The balance column is the balance after the entry: 1000 − 600 = ₹400.
        assertEquals("₹400", text(list.getChildAt(0), R.id.pb_balance));
    }

    @Test
    public void bankDetailsAreSavedWithACodeIntoWhatWithdrawReadsAndTheirHistory() {
        DrawerActivity a = shell();
        View b = open(a, R.id.nav_bank);
        // An empty-history view shown means the history reply arrived with no saved details.
        rule.await(() -> b.findViewById(R.id.empty_bh).getVisibility() == View.VISIBLE);
        // form and ids are parallel arrays: each text goes into the field at the same index, and
        // the last three UPI fields stay empty.
        String[] form = {"Ravi Kumar", "001234567890", "SBIN123", "State Bank", "ravi@okbank", "", "", ""};
        int[] ids = {R.id.editText_ahna, R.id.editText_account_no, R.id.editText_ifsc, R.id.ifscBank, R.id.editText_gpay,
                R.id.editText_ppay, R.id.editText_paytm, R.id.editText_bhim};
        for (int i = 0; i < ids.length; i++) ((EditText) b.findViewById(ids[i])).setText(form[i]);
        b.findViewById(R.id.button_save_ac).performClick();
        // A 7-character code is refused on the field itself, before any code is sent; Indian IFSC
        // codes have 11 characters.
        assertEquals("Enter a valid IFSC code", ((EditText) b.findViewById(R.id.editText_ifsc)).getError().toString());
        ((EditText) b.findViewById(R.id.editText_ifsc)).setText("sbin0001234");
        // The lowercase IFSC passes and is stored upper-cased, as both the prefs and the server
        // show.
        b.findViewById(R.id.button_save_ac).performClick();
        Dialog code = awaitDialog("We sent a code to " + RAVI);
        // Reads the code the backend generated for RAVI so the test can type it.
        String sent = rule.backend.auth.codes.get(RAVI);
        ((EditText) code.findViewById(R.id.otp_input)).setText((sent.charAt(0) == '1' ? "2" : "1") + sent.substring(1));
        // The typed code differs from the sent one only in its first character (1 becomes 2,
        // anything else becomes 1), so the check fails.
        code.findViewById(R.id.btn_otp_verify).performClick();
        rule.await(() -> "Wrong code".equals(text(code.getWindow().getDecorView(), R.id.otp_error)));
        ((EditText) code.findViewById(R.id.otp_input)).setText(sent);
        code.findViewById(R.id.btn_otp_verify).performClick();
        awaitDialog("Bank details saved");
        // A correct code closes the code dialog before the saved message.
        assertFalse(code.isShowing());
        String[] keys = {"ahn", "accno", "ifsc", "bank", "gpay", "ppay"};
        String[] saved = {"Ravi Kumar", "001234567890", "SBIN0001234", "State Bank", "ravi@okbank", ""};
        // keys and saved are parallel; an empty UPI field is stored as an empty string, not left
        // unset.
        for (int i = 0; i < keys.length; i++) assertEquals(saved[i], rule.prefs().getString(keys[i], null));
        assertEquals("SBIN0001234", rule.backend.wallet.banks.get(RAVI).get(0).ifsc);
        RecyclerView history = b.findViewById(R.id.bank_history_recycler);
        rule.await(() -> history.getAdapter().getItemCount() == 1);
        View card = laidOut(b, R.id.bank_history_recycler).getChildAt(0);
        assertEquals("A/C 001234567890", text(card, R.id.tv_bh_acc));
        assertEquals("ravi@okbank", text(card, R.id.tv_bh_upi));
        // The only saved entry carries the current-details marker.
        assertEquals(View.VISIBLE, card.findViewById(R.id.tv_bh_current).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.empty_bh).getVisibility());
    }

    @Test
    public void statementGroupsByDayMergesAWithdrawalsRowsAndSharesAReceipt() throws Exception {
        // The bonus is placed yesterday and the request today, so the statement has two day
        // groups.
        at(1, "12:00");
        rule.backend.move(ravi, 50, "bonus", "Bonus", "Welcome bonus");
        at(0, "12:00");
        request("600");
        // Declining the request refunds it on the server, giving the ledger a second entry for the
        // same withdrawal.
        rule.backend.wallet.settle(rule.backend.wallet.requests.get(0), "declined");
        DrawerActivity a = shell();
        View st = open(a, R.id.nav_transaction);
        // Four items: Today header, one merged withdrawal row, Yesterday header, bonus row; the
        // request and its refund count as one row.
        rule.await(() -> ((RecyclerView) st.findViewById(R.id.abgamesRecyclerTransaction)).getAdapter().getItemCount() == 4);
        RecyclerView rv = laidOut(st, R.id.abgamesRecyclerTransaction);
        assertEquals("Today", text(rv.getChildAt(0), R.id.day_label));
        assertEquals("Yesterday", text(rv.getChildAt(2), R.id.day_label));
        // Only the first word is compared, since the title may carry more text after it.
        assertEquals("Bonus", text(rv.getChildAt(3), R.id.row_title).split(" ")[0]);
        // The request and its refund are one declined withdrawal, its two stages on the receipt.
        View wd = rv.getChildAt(1);
        assertEquals("Withdrawal  ·  Declined", text(wd, R.id.row_title));
        assertEquals("Declined", text(wd, R.id.row_status));
        wd.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Two stages on the receipt: the request and its decline.
        assertEquals(2, ((ViewGroup) sheet.findViewById(R.id.rc_stages)).getChildCount());
        assertEquals("Declined", text(sheet.getWindow().getDecorView(), R.id.rc_status));
        sheet.findViewById(R.id.rc_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing opens a chooser whose wrapped intent sends a PNG image of the receipt.
        assertEquals("image/png", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void passbookShowsRangesAndTotalsAndReloadsOnAWalletPush() throws Exception {
        // From 1000: 40 days back a bet of 100 gives 900, today a win of 250 gives 1150 and a
        // request of 500 leaves 650.
        at(40, "12:00");
        rule.backend.move(ravi, -100, "bets", "Morning Star", "128");
        at(0, "12:00");
        rule.backend.move(ravi, 250, "wins", "Morning Star", "Won on 128");
        request("500");
        PassbookActivity p = Robolectric.buildActivity(PassbookActivity.class).setup().get();
        // The default range leaves out the 40-day-old bet, so it shows two entries.
        rule.await(() -> "2 entries".equals(text(p.getWindow().getDecorView(), R.id.tv_status)));
        View d = p.getWindow().getDecorView();
        // Opening is the balance just before the range (900) and closing the balance at its end
        // (650).
        assertEquals("Opening ₹900", text(d, R.id.t_opening));
        assertEquals("Closing ₹650", text(d, R.id.t_closing));
        // The bet is outside the range, so bets total ₹0 while wins are 250 and withdrawn 500.
        assertEquals("Bets ₹0 · Wins ₹250 · Withdrawn ₹500 · Bonus ₹0", text(d, R.id.t_breakdown));
        assertEquals("Dr ₹500", text(d, R.id.t_dr));
        p.findViewById(R.id.rg_90).performClick();
        rule.await(() -> "3 entries".equals(text(d, R.id.tv_status)));
        // The 90-day range takes in the bet, so the opening goes back to 1000.
        assertEquals("Opening ₹1,000", text(d, R.id.t_opening));
        assertTrue(p.findViewById(R.id.rg_90).isSelected() && !p.findViewById(R.id.rg_30).isSelected());
        // A wallet push reloads the open passbook.
        rule.backend.move(ravi, 20, "bonus", "Bonus", "Daily check-in");
        Map<String, String> push = new HashMap<>();
        push.put("event", "bonus");
        push.put("bal", "670");
        // false because no screen is watching an order; the push is still delivered, so the open
        // passbook reloads and the balance cache takes 670.
        assertFalse(WalletBus.postFromPush(rule.app(), push));
        rule.await(() -> "4 entries".equals(text(d, R.id.tv_status)));
        assertEquals("670", rule.prefs().getString("wallet", ""));
    }

    @Test
    public void aChipTappedWhileThePassbookLoadsShowsOnlyTheNewFilter() throws Exception {
        rule.backend.move(ravi, -100, "bets", "Morning Star", "128");
        request("500");
        // The first passbook load is held so the chip can be tapped before it answers.
        CountDownLatch gate = hold("userPassbook");
        PassbookActivity p = Robolectric.buildActivity(PassbookActivity.class).setup().get();
        View d = p.getWindow().getDecorView();
        // The first load (all kinds) is still on its way when the chip is tapped.
        p.findViewById(R.id.k_withdrawals).performClick();
        release(gate);
        // The late all-kinds reply must not replace the withdrawals filter: one entry, Dr ₹500.
        rule.await(() -> "1 entry".equals(text(d, R.id.tv_status)));
        assertEquals(1, ((ViewGroup) p.findViewById(R.id.container)).getChildCount());
        assertEquals("Dr ₹500", text(d, R.id.t_dr));
    }

    @Test
    public void thePassbookPermissionWithdrawnWhileTheWalletTabLoadsKeepsItsActivityHidden() throws Exception {
        request("600");
        // The handler is replaced before hold wraps it, so the held reply is the one without the
        // passbook permission.
        rule.backend.on("getMyPermissions", r -> "{\"status\":true,\"nav\":{\"passbook\":false}}");
        CountDownLatch perms = hold("getMyPermissions"), rows = hold("userPassbook");
        DrawerActivity a = shell();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(MainNav.WALLET);
        View tab = a.getSupportFragmentManager().findFragmentByTag("tab:" + MainNav.WALLET).getView();
        // The permissions arrive while the tab's activity is still loading.
        perms.countDown();
        rule.await(() -> tab.findViewById(R.id.recent_header).getVisibility() == View.GONE);
        // The rows arrive after the permission was taken away and must not bring the list, its
        // empty view or the withdrawal card back.
        release(rows);
        for (int id : new int[] {R.id.recent_list, R.id.recent_empty, R.id.wd_card}) {
            assertEquals(View.GONE, tab.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aWalletPushIsTakenByTheAddMoneyScreenWatchingItsOrder() throws Exception {
        upiApp();
        DrawerActivity a = shell();
        a.openAddMoney("200");
        View add = a.getSupportFragmentManager().findFragmentByTag("screen:" + R.id.nav_addpoints).getView();
        // tr of the link for this order; the pushes below are built from it.
        String ref = pay(a, add).getData().getQueryParameter("tr");
        Map<String, String> push = new HashMap<>();
        push.put("event", "deposit");
        push.put("status", "added");
        // The push's txn ends with the order reference's last ten characters; other differs there.
        push.put("txn", "UTR" + ref.substring(ref.length() - 10));
        push.put("bal", "1200");
        Map<String, String> other = new HashMap<>(push);
        other.put("txn", "UTR0000000001");
        other.remove("bal");
        // A deposit push for another transaction is not taken by the screen watching this order.
        assertFalse(WalletBus.postFromPush(rule.app(), other));
        // The server credited the order and pushed it: the screen takes it, the header follows.
        rule.backend.move(ravi, 200, "money", "Money added via UPI", "Ref " + ref);
        // true means the Add money screen watching this order took the push.
        assertTrue(WalletBus.postFromPush(rule.app(), push));
        awaitDialog("Money added");
        rule.await(() -> "₹1,200.00".equals(text(a.getWindow().getDecorView(), R.id.all_wallet)));
        // The same push again returns false, so the screen stops watching once it has taken its
        // order.
        assertFalse(WalletBus.postFromPush(rule.app(), push));
    }

    // ── Rules ──

    @Test
    public void withdrawChecksTheAmountThenTheBankDetailsThenTheMinimum() {
        // Without bank details stored, the first checks still run in order.
        View w = withdraw(shell());
        submit(w, "");
        assertEquals("Enter amount", ((EditText) w.findViewById(R.id.et_add_moneywallet)).getError().toString());
        submit(w, "100");
        // The bank check comes before the minimum: 100 is below 500, yet the toast about bank
        // details appears.
        assertEquals("Enter Bank details", ShadowToast.getTextOfLatestToast());
        bank();
        // A new shell opens the screen again after the bank details are stored.
        View w2 = withdraw(shell());
        submit(w2, "100");
        assertEquals("Enter amount greater than 500", ((EditText) w2.findViewById(R.id.et_add_moneywallet)).getError().toString());
        // 500 itself passes the minimum and reaches the confirmation.
        submit(w2, "500");
        awaitDialog("Confirm Withdrawal");
    }

    @Test
    public void aClosedWindowHidesTheFormAndTheServerRefusesRequests() throws Exception {
        // 23:00 is after the 10:00 PM close.
        at(0, "23:00");
        bank();
        View w = open(shell(), R.id.nav_withdrawpoints);
        Dialog closed = awaitDialog("Withdrawals are closed now. They open at 08:00 AM.");
        assertTrue(shows(closed.getWindow().getDecorView(), "Withdrawals closed"));
        assertEquals(View.GONE, w.findViewById(R.id.btn_withdrawMoney).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.et_add_moneywallet).getVisibility());
        // The server refuses by its own clock as well, not only the screen.
        assertEquals("Withdrawals are closed now", api().sendReq(RAVI, "Ravi Kumar", "001234567890", "SBIN0001234",
                "test-session", "600", null).execute().body().getMessage());
        assertTrue(rule.backend.ledger.isEmpty());
    }

    @Test
    public void aBalanceReplyWithoutANumberIsAFailedCheck() {
        bank();
        View w = withdraw(shell());
        // A status-true reply with no wallet field gives no number to check the amount against.
        rule.backend.on("getWallet", r -> Backend.status("true", ""));
        submit(w, "600");
        // Dismissed so the next await cannot find this dialog.
        awaitDialog("Could not check your balance. Please try again.").dismiss();
        // A wallet field that is not a number is treated the same as a missing one.
        rule.backend.on("getWallet", r -> "{\"status\":\"true\",\"wallet\":\"--\"}");
        submit(w, "600");
        awaitDialog("Could not check your balance. Please try again.");
        assertNull(dialogWith("Confirm Withdrawal"));
    }

    @Test
    public void leavingWithdrawBeforeItsNoticeArrivesIsSafe() {
        // An empty-message reply to the notice text, then held so it only arrives after the screen
        // has been left.
        rule.backend.on("getAppText", r -> Backend.status("true", ""));
        CountDownLatch notice = hold("getAppText");
        DrawerActivity a = shell();
        View w = open(a, R.id.nav_withdrawpoints);
        // The note fills even though the notice reply is still held.
        rule.await(() -> !text(w, R.id.tvNoteWith).isEmpty());
        back(a, R.id.nav_withdrawpoints);
        release(notice);
        // No notice dialog appears for a screen that is gone.
        assertNull(dialogWith("Got it"));
    }

    @Test
    public void leavingWithdrawBeforeTheSubmitsBalanceCheckAnswersIsSafe() {
        bank();
        DrawerActivity a = shell();
        View w = withdraw(a);
        // The balance check starts on submit and is held until after going back.
        CountDownLatch balance = hold("getWallet");
        submit(w, "600");
        back(a, R.id.nav_withdrawpoints);
        release(balance);
        // The late balance reply must not open a confirmation for the screen already left.
        assertNull(dialogWith("Confirm Withdrawal"));
    }

    @Test
    public void theServerRefusesAWithdrawalAboveTheBalance() {
        bank();
        View w = withdraw(shell());
        // 5000 is more than the 1000 balance, yet the confirmation still appears; the server
        // refuses on placing.
        submit(w, "5000");
        View pop = awaitDialog("Confirm Withdrawal").getWindow().getDecorView();
        pop.findViewById(R.id.card_otime).performClick();
        Dialog refused = awaitDialog("Insufficient balance");
        assertTrue(shows(refused.getWindow().getDecorView(), "Withdrawal not placed"));
        assertEquals(1000, ravi.wallet, 0);
        // A refused request leaves no request and no ledger entry.
        assertTrue(rule.backend.wallet.requests.isEmpty() && rule.backend.ledger.isEmpty());
    }

    @Test
    public void passbookPagesByAHundredAndFiltersByKind() throws Exception {
        // 105 bets of 1 each, then a request of 500.
        for (int i = 0; i < 105; i++) rule.backend.move(ravi, -1, "bets", "Morning Star", "Bid " + i);
        request("500");
        // Order id RAVI plus "sg1" is not in the paid set, so the server answers "false" and keeps
        // a not-added deposit, the 107th passbook entry (105 + 1 + 1).
        assertEquals("false", api().addMoney(RAVI, "test-session", "300", RAVI + "sg1").execute().body().getStatus());
        PassbookActivity p = Robolectric.buildActivity(PassbookActivity.class).setup().get();
        View d = p.getWindow().getDecorView();
        ViewGroup list = p.findViewById(R.id.container);
        rule.await(() -> "107 entries".equals(text(d, R.id.tv_status)));
        // 100 rows plus one more item at index 100, which loads the rest when clicked.
        assertEquals(101, list.getChildCount());
        assertEquals("100 of 107", text(d, R.id.t_drcr_part));
        list.getChildAt(100).performClick();
        rule.await(() -> list.getChildCount() == 107);
        assertEquals(View.GONE, p.findViewById(R.id.t_drcr_part).getVisibility());
        // Debits total 105 × 1 + 500 = ₹605; the unpaid deposit adds nothing.
        assertEquals("Dr ₹605", text(d, R.id.t_dr));
        p.findViewById(R.id.k_withdrawals).performClick();
        rule.await(() -> "1 entry".equals(text(d, R.id.tv_status)));
        assertEquals("Withdrawal requested", text(list.getChildAt(0), R.id.pb_title));
        p.findViewById(R.id.k_notadded).performClick();
        rule.await(() -> "UPI deposit not added".equals(text(list.getChildAt(0), R.id.pb_title)));
        assertEquals("₹300  ·  not completed", text(list.getChildAt(0), R.id.pb_amount));
        p.findViewById(R.id.k_bets).performClick();
        // The bets filter keeps the 105 bets only.
        rule.await(() -> "105 entries".equals(text(d, R.id.tv_status)));
    }
}
