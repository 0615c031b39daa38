/*
 * Drives the signed-in screens under Robolectric against the test backend that BackendRule
 * supplies. These are the drawer's profile and how-to-play screens, referrals, ideas, notification
 * settings and the daily check-in. setUp signs in one mobile before each test. Because backend
 * replies arrive off the main thread, tests wait with rule.await instead of asserting straight
 * after a click. Small helpers find a list row by its label, read the showing dialog's text and
 * wait for a drawer screen by its fragment tag. TopicCalls shadows FirebaseMessaging so that topic
 * calls land in a static list, which flip checks one tap at a time.
 */
package com.zalvetec.sgonline;

import static com.zalvetec.sgonline.BackendRule.next;
import static com.zalvetec.sgonline.BackendRule.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvetec.sgonline.backend.Backend;
import com.zalvetec.sgonline.firebasedir.NotificationPrefs;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Profile, how to play, refer and earn, ideas, notification settings and the daily check-in, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.firebase.messaging", shadows = ProfileTest.TopicCalls.class)
public class ProfileTest {

    /**
     * Mobile signed in by setUp; the backend's user for it carries the referral code RAVI10 and
     * the 1000 starting wallet that the assertions expect.
     */
    private static final String RAVI = "9876543210";

    /**
     * Gives the app context, preferences and the backend, with its seed, users, ledger, clock and
     * per-call handlers; tests rewire these to set up each case.
     */
    @Rule public BackendRule rule = new BackendRule();

    /**
     * Backend record of the signed-in user; tests read its wallet and change its session to make
     * the backend refuse a call.
     */
    private Backend.User ravi;

    @Before
    public void setUp() {
        // PermissionsCache is given null before sign-in, so no cached value carries over between
        // tests.
        PermissionsCache.set(rule.app(), null);
        ravi = rule.signIn(RAVI);
    }

    /**
     * Walks the direct children in order and returns the first one whose pa_label text starts with
     * the label. Finding no row fails the test instead of returning null.
     */
    private static View rowLabelled(ViewGroup list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.pa_label).startsWith(label)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    /** The showing result dialog's title (or message), else null. */
    private static String result(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so a dismissed latest dialog gives null and
        // a waiting await keeps polling.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** The view of the shell's screen for this drawer entry, once shown. */
    private View screen(DrawerActivity a, int nav) {
        // The fragment can be added before its view exists, so the wait requires both the fragment
        // tagged "screen:" plus the menu id and its view.
        rule.await(() -> a.getSupportFragmentManager().findFragmentByTag("screen:" + nav) != null
                && a.getSupportFragmentManager().findFragmentByTag("screen:" + nav).getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag("screen:" + nav).getView();
    }

    @Test
    public void profileShowsTheAccountAndCheckinAndLeadsToItsScreens() {
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        a.findViewById(R.id.profile_btn).performClick();
        View p = screen(a, R.id.nav_profile);
        // The name and the check-in card show only after the profile reply, so both are awaited
        // before the other fields are read once.
        rule.await(() -> "Ravi Kumar".equals(text(p, R.id.name)) && p.findViewById(R.id.card_profile_checkin).isShown());
        assertEquals("R", text(p, R.id.prof_initial));
        // The loaded name is also written to preferences under "uname".
        assertEquals("Ravi Kumar", rule.prefs().getString("uname", ""));
        assertEquals("+91 " + RAVI, text(p, R.id.mobile));
        assertEquals("RAVI10", text(p, R.id.user_id));
        assertEquals("ID RAVI10", text(p, R.id.prof_member_chip));
        // The wallet is shown with grouping and two decimals: 1000 becomes "₹1,000.00".
        assertEquals("₹1,000.00", text(p, R.id.tv_profile_wallet));
        assertEquals("Start your streak today", text(p, R.id.tv_profile_checkin_streak));
        assertEquals("Not checked in today · ₹0 earned so far", text(p, R.id.tv_profile_checkin_sub));
        // Each tap below should start one activity; next(a, Class) asserts the next started intent
        // targets that class.
        p.findViewById(R.id.tv_profile_checkin_all).performClick();
        next(a, CheckinActivity.class);
        p.findViewById(R.id.prof_quick_refer).performClick();
        next(a, ReferralActivity.class);
        ViewGroup more = p.findViewById(R.id.prof_more);
        rowLabelled(more, "Share an idea").performClick();
        next(a, IdeaActivity.class);
        rowLabelled(p.findViewById(R.id.prof_actions), "Security").performClick();
        next(a, SecurityActivity.class);
        // Update check: the stand-in's newest build is this one.
        p.findViewById(R.id.prof_quick_update).performClick();
        rule.await(() -> "You have the latest version (2.2).".equals(ShadowToast.getTextOfLatestToast()));
        // Logging out needs the confirmation dialog's positive button; after it the shell finishes
        // and Login starts.
        rowLabelled(more, "Log out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rule.await(a::isFinishing);
        next(a, Login.class);
    }

    /** The server's refusal, come after the screen has closed, shows nothing. */
    @Test
    public void aProfileReplyAfterTheScreenClosedIsDropped() {
        // The handler blocks on the latch, so the refusal can only be produced after the screen
        // has been destroyed.
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger replied = new AtomicInteger();
        rule.backend.on("sendProfile", r -> {
            gate.await(10, TimeUnit.SECONDS);
            replied.incrementAndGet();
            return Backend.status("false", "Session expired");
        });
        ActivityController<DrawerActivity> c = Robolectric.buildActivity(DrawerActivity.class).setup();
        c.get().findViewById(R.id.profile_btn).performClick();
        screen(c.get(), R.id.nav_profile);
        // The activity goes through pause, stop and destroy while the request is still held at the
        // latch.
        c.pause().stop().destroy();
        gate.countDown();
        // Waiting for the handler to run proves the reply was produced; settle then lets any late
        // UI work run before the test checks that no toast appeared.
        rule.await(() -> replied.get() > 0);
        rule.settle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void howToPlayShowsTheServersStepsInPlaceOfTheBuiltInOnes() {
        // Blank lines split the text into steps. A step's first line is its title and the
        // remaining lines its body. The third step has a single line, so it gets the title "Step
        // 3" and that line as its body.
        rule.backend.seed.getAsJsonObject("texts").addProperty("howtoplay",
                "Pick a market\nChoose one that is open.\n\nPlace your bet\nEnter numbers and points.\n\nWait for the result.");
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        View about = screen(a, R.id.nav_about);
        LinearLayout steps = about.findViewById(R.id.steps_dynamic);
        // Once three server steps exist, the built-in first step card is hidden.
        rule.await(() -> steps.getChildCount() == 3);
        assertEquals(View.GONE, about.findViewById(R.id.step_card_1).getVisibility());
        assertEquals("Place your bet", text(steps.getChildAt(1), R.id.step_title));
        assertEquals("Enter numbers and points.", text(steps.getChildAt(1), R.id.step_body));
        assertEquals("3", text(steps.getChildAt(2), R.id.step_num));
        assertEquals("Step 3", text(steps.getChildAt(2), R.id.step_title));
        assertEquals("Wait for the result.", text(steps.getChildAt(2), R.id.step_body));
    }

    @Test
    public void onlyAFirstDepositAtTheMinimumPaysTheReferralBonus() {
        // This seeded friend is referred by RAVI10. The 499 deposit is under the ₹500 minimum, and
        // the 600 deposit is not a first deposit, so no bonus is written. Her wallet ends at 499 +
        // 600 = 1099, and the referrer's stays 1000.
        Backend.User asha = rule.backend.users.get("9811122233");
        rule.backend.move(asha, 499, "money", "Added", "Below the minimum");
        rule.backend.move(asha, 600, "money", "Added", "Second deposit");
        assertEquals(1099, asha.wallet, 0);
        assertEquals(1000, ravi.wallet, 0);
        assertTrue(rule.backend.ledger.stream().noneMatch(e -> e.kind.equals("bonus")));
    }

    @Test
    public void referralShowsTheCodeBonusAndFriendsAndSharesTheCode() {
        // A second friend whose first deposit has earned Ravi the referral bonus.
        Backend.User vikram = new Backend.User();
        // A second friend referred by RAVI10 whose first deposit of 600 meets the minimum, so the
        // referrer earns the ₹50 bonus.
        vikram.mobile = "9800011122";
        vikram.name = "Vikram";
        vikram.referredBy = "RAVI10";
        rule.backend.users.put(vikram.mobile, vikram);
        rule.backend.move(vikram, 600, "money", "Added", "UPI");
        ReferralActivity a = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        rule.await(() -> "RAVI10".equals(text(a.getWindow().getDecorView(), R.id.tv_code)));
        View v = a.getWindow().getDecorView();
        assertEquals("Earn ₹50 for every friend who joins", text(v, R.id.tv_headline));
        assertEquals("Your friend signs up with your code and adds ₹500 or more.  Your friend gets ₹25 too.", text(v, R.id.tv_how));
        // Two friends in total: the new one paid out ₹50, and the seeded one is still pending.
        assertEquals("2", text(v, R.id.tv_friends));
        assertEquals("₹50", text(v, R.id.tv_earned));
        assertEquals("1", text(v, R.id.tv_pending));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.steps)).getChildCount());
        ViewGroup friends = a.findViewById(R.id.container);
        assertEquals(2, friends.getChildCount());
        // Friends are listed in order with the seeded friend first; a friend with no qualifying
        // deposit shows "Waiting" instead of an amount.
        assertEquals("Asha Patel  ·  9811122233", text(friends.getChildAt(0), R.id.rf_name));
        assertEquals("Waiting", text(friends.getChildAt(0), R.id.rf_amount));
        assertEquals("V", text(friends.getChildAt(1), R.id.rf_initial));
        assertEquals("First deposit ₹600", text(friends.getChildAt(1), R.id.rf_sub));
        assertEquals("+ ₹50", text(friends.getChildAt(1), R.id.rf_amount));
        a.findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("RAVI10", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_share).performClick();
        // Sharing starts a chooser, so the actual send intent is read from the started intent's
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String share = rule.backend.seed.getAsJsonObject("texts").get("share").getAsString();
        // With referrals on, the server's share text is followed by " Code: " and the user's code.
        assertEquals(share + " Code: RAVI10", send.getStringExtra(Intent.EXTRA_TEXT));
        // Referrals switched off: only the app is shared, with the server's share text.
        rule.backend.seed.getAsJsonObject("referral").addProperty("on", false);
        ReferralActivity off = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        rule.await(() -> "Share the app with your friends".equals(text(off.getWindow().getDecorView(), R.id.tv_headline)));
        // With referrals off, the code box and friends list are hidden and the share text carries
        // no code.
        assertEquals(View.GONE, off.findViewById(R.id.ref_code_box).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.container).getVisibility());
        off.findViewById(R.id.btn_share).performClick();
        assertEquals(share, shadowOf(off).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anIdeaIsSentStoredAndTheFormCleared() {
        IdeaActivity a = Robolectric.buildActivity(IdeaActivity.class).setup().get();
        EditText subject = a.findViewById(R.id.et_idea_subject), body = a.findViewById(R.id.et_idea_body);
        subject.setText("  Dark mode ");
        body.setText("Please add a dark theme for night play.");
        // The counter counts the body's characters: "Please add a dark theme for night play." is
        // 39 out of the 1000 allowed.
        assertEquals("39 / 1000", text(a.getWindow().getDecorView(), R.id.tv_idea_count));
        a.findViewById(R.id.btn_idea_submit).performClick();
        rule.await(() -> "Thank you".equals(result(R.id.res_title)));
        assertEquals(1, rule.backend.profile.ideas.size());
        assertEquals(RAVI, rule.backend.profile.ideas.get(0).mobile);
        // The subject is stored trimmed: "  Dark mode " arrives as "Dark mode".
        assertEquals("Dark mode", rule.backend.profile.ideas.get(0).subject);
        // After a successful send, both fields are emptied and the counter returns to "0 / 1000".
        assertEquals("", subject.getText().toString());
        assertEquals("", body.getText().toString());
        assertEquals("0 / 1000", text(a.getWindow().getDecorView(), R.id.tv_idea_count));
    }

    @Test
    public void ideaChecksItsFieldsShowsRefusalsAndClosesItsDialogWithTheScreen() {
        // rule.count counts calls to the "submitIdea" handler; it must stay at zero while the form
        // is invalid.
        AtomicInteger sent = rule.count("submitIdea");
        ActivityController<IdeaActivity> c = Robolectric.buildActivity(IdeaActivity.class).setup();
        IdeaActivity a = c.get();
        EditText subject = a.findViewById(R.id.et_idea_subject), body = a.findViewById(R.id.et_idea_body);
        View submit = a.findViewById(R.id.btn_idea_submit);
        // Each row holds a subject, a body and the expected error. The subject is checked after
        // trimming, since "ab " is three characters yet fails the 3-character rule. "Too short"
        // has 9 characters, below the body's 10.
        String[][] cases = {{"", "", "Enter a subject"}, {"ab ", "", "The subject needs at least 3 characters"},
                {"Dark mode", " ", "Describe your idea"}, {"Dark mode", "Too short", "Write at least 10 characters"}};
        for (String[] k : cases) {
            subject.setText(k[0]);
            body.setText(k[1]);
            submit.performClick();
            // Errors that mention the subject sit on the subject field, the others on the body.
            // String.valueOf turns a missing error into "null", so the assertion fails instead of
            // throwing.
            assertEquals(k[2], String.valueOf((k[2].contains("subject") ? subject : body).getError()));
        }
        // Long enough: the error clears as the player types.
        body.setText("Please add a dark theme.");
        assertNull(body.getError());
        assertEquals(0, sent.get());
        // A refusal shows the server's message.
        ravi.session = "other-phone";
        submit.performClick();
        rule.await(() -> "Idea not sent".equals(result(R.id.res_title)));
        assertEquals("Session expired", result(R.id.res_message));
        ShadowDialog.getLatestDialog().dismiss();
        // Leaving while the idea is on its way takes the loading dialog along.
        ravi.session = "test-session";
        CountDownLatch gate = new CountDownLatch(1);
        Backend.Handler h = rule.backend.handlers.get("submitIdea");
        rule.backend.on("submitIdea", r -> {
            gate.await(10, TimeUnit.SECONDS);
            return h.handle(r);
        });
        submit.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // While the request is pending, the latest dialog is a showing LoadingDialog.
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        a.finish();
        c.pause().stop().destroy();
        // Destroying the activity dismisses the loading dialog even though no reply has come.
        assertFalse(loading.isShowing());
        gate.countDown();
        // Once the latch is released, the original handler still stores the idea; only the dialog
        // went with the screen.
        rule.await(() -> rule.backend.profile.ideas.size() == 1);
    }

    /** Records the app's topic calls (Firebase cannot reach its servers here). */
    @Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
    public static class TopicCalls {
        /**
         * Static and not cleared here, so it keeps calls from earlier tests; flip therefore
         * compares only against its size before each tap.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            calls.add("+" + topic);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> unsubscribeFromTopic(String topic) {
            calls.add("-" + topic);
            return Tasks.forResult(null);
        }
    }

    /** Flips a switch by a tap: the app makes one topic call, this one. */
    private static void flip(Activity a, int sw, String call) {
        // Asserts that the tap adds exactly one call, and that this call is the expected sign
        // followed by NotificationPrefs.TOPIC_ALL.
        int before = TopicCalls.calls.size();
        a.findViewById(sw).performClick();
        assertEquals(before + 1, TopicCalls.calls.size());
        assertEquals(call + NotificationPrefs.TOPIC_ALL, TopicCalls.calls.get(before));
    }

    @Test
    public void notificationSettingsShowAndStoreTheSwitchesAndAskForThePermission() {
        // The wallet switch is stored off before the screen opens, so it starts unchecked while
        // the others start checked.
        NotificationPrefs.set(rule.app(), NotificationPrefs.K_WALLET, false);
        NotificationManager nm = (NotificationManager) rule.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are disabled in the shadow manager, so the status line starts with the
        // "off" text.
        shadowOf(nm).setNotificationsEnabled(false);
        NotificationSettingsActivity a = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        int[] ids = {R.id.sw_master, R.id.sw_results, R.id.sw_notice, R.id.sw_wallet, R.id.sw_sound, R.id.sw_vibrate};
        boolean[] on = {true, true, true, false, true, true};
        for (int i = 0; i < ids.length; i++) assertEquals(on[i], ((CompoundButton) a.findViewById(ids[i])).isChecked());
        a.findViewById(R.id.sw_vibrate).performClick();
        assertFalse(NotificationPrefs.vibrate(a));
        a.findViewById(R.id.sw_wallet).performClick();
        assertTrue(NotificationPrefs.allowed(a, NotificationPrefs.TYPE_WALLET));
        a.findViewById(R.id.sw_master).performClick();
        // With the master switch off, even the chat type is not allowed.
        assertFalse(NotificationPrefs.allowed(a, NotificationPrefs.TYPE_CHAT));
        // The phone's permission: the line asks for it, and shows the answer.
        TextView perm = a.findViewById(R.id.tv_perm_status);
        assertEquals("Notifications are off on this phone. Tap to allow them.", perm.getText().toString());
        perm.performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // The grant and the enabled state are set before the result is delivered, because the
        // screen rereads the phone's state; 0 in the grant array is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(nm).setNotificationsEnabled(true);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals("Notifications are allowed on this phone", perm.getText().toString());
        // Once notifications are allowed, tapping the line opens the app's notification settings,
        // as the button does, giving two started intents with the same action.
        perm.performClick();
        a.findViewById(R.id.btn_system_settings).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void theResultsTopicFollowsTheMasterResultsAndNoticeSwitches() {
        NotificationSettingsActivity a = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        // Starting with all switches on, each tap makes one call, subscribing only while the
        // master switch and at least one of results or notice are on. Turning results off leaves
        // notice on, so "+"; turning notice off then leaves neither, so "-". The wallet and sound
        // taps keep "-", and turning notice back on gives "+".
        flip(a, R.id.sw_master, "-");
        flip(a, R.id.sw_master, "+");
        flip(a, R.id.sw_results, "+");
        flip(a, R.id.sw_notice, "-");
        // Neither the wallet switch nor sound brings the topic back.
        flip(a, R.id.sw_wallet, "-");
        flip(a, R.id.sw_sound, "-");
        flip(a, R.id.sw_notice, "+");
    }

    @Test
    public void theHomeCardClaimsTodaysRewardAndTheCheckinScreenShowsTheStreak() {
        DrawerActivity home = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        View card = home.findViewById(R.id.checkin_card);
        TextView button = home.findViewById(R.id.btn_checkin), wallet = home.findViewById(R.id.all_wallet);
        // The card and the balance appear only after the home data loads.
        rule.await(() -> card.isShown() && "₹1,000.00".contentEquals(wallet.getText()));
        assertEquals("Start your streak today", text(card, R.id.tv_checkin_streak));
        assertEquals("Check in", button.getText().toString());
        button.performClick();
        rule.await(() -> "Checked in".equals(result(R.id.res_title)));
        assertEquals("Streak: day 1. The reward is in your wallet.", result(R.id.res_message));
        // The first day's reward is 5, so the wallet goes from 1000 to 1005 and the last ledger
        // entry is a bonus of 5.
        assertEquals(1005, ravi.wallet, 0);
        Backend.Entry e = rule.backend.ledger.get(rule.backend.ledger.size() - 1);
        assertEquals("bonus", e.kind);
        assertEquals(5, e.amount, 0);
        // Done for today: Home drops the card and shows the new balance.
        rule.await(() -> "₹1,005.00".contentEquals(wallet.getText()));
        // After a claim, Home hides the card for the rest of the day.
        assertEquals(View.GONE, card.getVisibility());
        CheckinActivity c = Robolectric.buildActivity(CheckinActivity.class).setup().get();
        View v = c.getWindow().getDecorView();
        LinearLayout history = c.findViewById(R.id.checkin_history);
        // The history row is awaited because the check-in screen loads its data asynchronously.
        rule.await(() -> history.getChildCount() == 1);
        assertEquals("1-day streak", text(v, R.id.tv_checkin_streak));
        assertEquals("Earned so far: ₹5", text(v, R.id.tv_checkin_total));
        assertEquals("Checked in", text(v, R.id.btn_checkin));
        assertFalse(c.findViewById(R.id.btn_checkin).isEnabled());
        // The screen always shows seven day pills, whatever the streak length.
        assertEquals(7, ((ViewGroup) c.findViewById(R.id.checkin_pills)).getChildCount());
        assertTrue(((TextView) history.getChildAt(0)).getText().toString().endsWith("·  Day 1  +₹5"));
    }

    @Test
    public void checkinPaysOncePerDayAndTheStreakGrowsDailyAndRestartsAfterAGap() {
        AtomicInteger claims = rule.count("checkinClaim");
        // The backend clock is fixed in IST at its current instant, so days change only when the
        // test offsets it.
        rule.backend.clock = Clock.fixed(rule.backend.clock.instant(), Backend.IST);
        CheckinActivity a = Robolectric.buildActivity(CheckinActivity.class).setup().get();
        View v = a.getWindow().getDecorView();
        TextView button = a.findViewById(R.id.btn_checkin);
        SwipeRefreshLayout swipe = a.findViewById(R.id.checkin_swipe);
        // The SwipeRefreshLayout's listener is read by reflection from "mListener", so a refresh
        // can be started without a gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        // Reward per streak day as the backend pays it: 5, 5, then 10, giving 1000 + 20 = 1020
        // after three days.
        int[] rewards = {5, 5, 10};
        for (int day = 1; day <= 3; day++) {
            int d = day;
            rule.await(() -> button.isEnabled() && "Check in".contentEquals(button.getText()));
            button.performClick();
            rule.await(() -> (d + "-day streak").equals(text(v, R.id.tv_checkin_streak)));
            // The card offers no second claim, and the stand-in pays none.
            button.performClick();
            assertEquals(d, claims.get());
            assertEquals("bonus", rule.backend.ledger.get(rule.backend.ledger.size() - 1).kind);
            assertEquals(rewards[day - 1], rule.backend.ledger.get(rule.backend.ledger.size() - 1).amount, 0);
            // The ledger grows by exactly one entry per day, so the rejected second tap wrote
            // nothing.
            assertEquals(d, rule.backend.ledger.size());
            assertEquals(d, rule.backend.profile.checkins.get(RAVI).days.size());
            // The next IST day; pulling reloads the card and lets the spinner go.
            rule.backend.clock = Clock.offset(rule.backend.clock, Duration.ofDays(1));
            swipe.setRefreshing(true);
            pull.onRefresh();
            // The spinner is already off when onRefresh returns, with no waiting in between.
            assertFalse(swipe.isRefreshing());
        }
        assertEquals(1020, ravi.wallet, 0);
        // A day missed: the streak starts again at day one.
        rule.backend.clock = Clock.offset(rule.backend.clock, Duration.ofDays(1));
        pull.onRefresh();
        rule.await(() -> "Start your streak today".equals(text(v, R.id.tv_checkin_streak)) && button.isEnabled());
        button.performClick();
        rule.await(() -> "1-day streak".equals(text(v, R.id.tv_checkin_streak)));
        assertEquals(1025, ravi.wallet, 0);
    }
}
