/*
 * Robolectric tests feed RemoteMessages to MyFirebaseMessagingService and check what it posts to
 * the NotificationManager, what it hands to LiveEvents and WalletBus listeners, and what it writes
 * to prefs. push builds a message from key/value pairs, calls onMessageReceived, then idles the
 * main looper so work posted there finishes before the asserts. Notifications are read by
 * inflating their bigContentView and by the saved intents of their PendingIntents, which opens
 * asserts go to Login with an "open" extra naming the screen. NotificationPrefs switches set in a
 * test decide whether a type posts and which channel it uses; tearDown clears the watched order a
 * test may leave in WalletBus.
 */
package com.zalvetec.sgonline.firebasedir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvetec.sgonline.BackendRule;
import com.zalvetec.sgonline.LiveEvents;
import com.zalvetec.sgonline.Login;
import com.zalvetec.sgonline.MainNav;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.SessionIds;
import com.zalvetec.sgonline.WalletBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes as the messaging service receives them: tray notifications, live events, settings. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Rule public BackendRule rule = new BackendRule();

    private MyFirebaseMessagingService service;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // From Android 13 an app needs POST_NOTIFICATIONS to post; granting it lets the service's
        // notifications reach the manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = rule.app().getSystemService(NotificationManager.class);
        // Built through Robolectric so the service has a context when onMessageReceived runs.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // The wallet test leaves an order watched; clearing it keeps later deposit pushes posting
        // normally.
        WalletBus.setWatching(null);
    }

    private void push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("server@fcm.googleapis.com");
        // Arguments come as key, value pairs; an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        service.onMessageReceived(b.build());
        // Idling runs anything the service posted to the main thread, such as listener calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posted notifications other than the results group summary. */
    private List<Notification> posted() {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) out.add(n);
        }
        return out;
    }

    private Notification only() {
        // Each caller expects exactly one notification apart from the group summary.
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    private static Intent opens(PendingIntent pi) {
        Intent i = shadowOf(pi).getSavedIntent();
        // Every checked intent goes to Login; the "open" extra tells it which screen to show next.
        assertEquals(Login.class.getName(), i.getComponent().getClassName());
        return i;
    }

    private String text(Notification n, int id) {
        Context c = rule.app();
        // Inflates the notification's big RemoteViews into a throwaway parent so its TextViews can
        // be read; a notification without a big view would fail here.
        View v = n.bigContentView.apply(c, new FrameLayout(c));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void resultPushShowsTheResultAndOpensTheGames() {
        List<LiveEvents.Event> home = new ArrayList<>();
        LiveEvents.Listener l = home::add;
        LiveEvents.register(MainNav.HOME, l);
        try {
            push("type", "results", "title", "Result declared", "body", "128-11-470",
                    "market", "Morning Star", "session", "close");
        } finally {
            // Unregistered in finally so a failing push does not leave the listener registered for
            // other tests.
            LiveEvents.unregister(MainNav.HOME, l);
        }

        Notification n = only();
        assertEquals("Morning Star", text(n, R.id.nr_market));
        // The body 128-11-470 is split at the dashes into three values.
        assertEquals("128", text(n, R.id.nr_v1));
        assertEquals("11", text(n, R.id.nr_v2));
        assertEquals("470", text(n, R.id.nr_v3));
        // Session "close" gives "Close result".
        assertEquals("Close result", text(n, R.id.nr_status));
        assertEquals("games", opens(n.contentIntent).getStringExtra("open"));
        // The first action opens the charts for the same market.
        Intent chart = opens(n.actions[0].actionIntent);
        assertEquals("charts", chart.getStringExtra("open"));
        assertEquals("Morning Star", chart.getStringExtra("market"));
        assertEquals("Morning Star", home.get(0).market);
        // The home listener gets the raw body, not the split values.
        assertEquals("128-11-470", home.get(0).value);
    }

    @Test
    public void winPushShowsTheAmountInRupeesAndOpensMyWins() {
        push("type", "win", "title", "Congratulations!", "body", "Your bid has won",
                "amt", "150000", "market", "Noon Gold", "bet", "Single", "number", "5");

        Notification n = only();
        // 150000 is written with Indian grouping, 1,50,000, and no decimals.
        assertEquals("You won \u20B91,50,000", text(n, R.id.v_amount));
        assertEquals("on Noon Gold · Single 5", text(n, R.id.v_detail));
        assertEquals("mywin", opens(n.contentIntent).getStringExtra("open"));

        // With no amount field the first number in the text is the amount; later ones stay out.
        nm.cancelAll();
        push("type", "win", "title", "Congratulations!", "body", "You won 950 on Night Royal 21.30 draw");
        // Only 950, the first number, is taken; 21.30 later in the body is ignored.
        assertEquals("You won \u20B9950", text(only(), R.id.v_amount));

        // A currency prefix's dot is not a decimal point.
        nm.cancelAll();
        push("type", "win", "title", "Congratulations!", "body", "Your bid has won", "amt", "Rs.500");
        // In "Rs.500" the dot belongs to the prefix, so the amount is 500, not 0.5.
        assertEquals("You won \u20B9500", text(only(), R.id.v_amount));
    }

    @Test
    public void walletPushCachesTheBalanceAndShowsTheAmountPrivately() {
        List<WalletBus.Event> got = new ArrayList<>();
        WalletBus.Listener l = got::add;
        WalletBus.register(l);
        try {
            push("type", "wallet", "title", "Money added", "body", "Added 1,500.00 to your wallet",
                    "event", "deposit", "status", "added", "txn", "TXN77", "amt", "1500", "bal", "2500");
        } finally {
            WalletBus.unregister(l);
        }

        assertEquals("1500", got.get(0).amount);
        // The balance from bal is cached in prefs under "wallet".
        assertEquals("2500", PreferenceManager.getDefaultSharedPreferences(rule.app()).getString("wallet", ""));
        Notification n = only();
        assertEquals("+", text(n, R.id.w_sign));
        // Wallet amounts keep two decimals, unlike win amounts.
        assertEquals("\u20B91,500.00", text(n, R.id.w_amount));
        // Private visibility hides the amount on a locked screen.
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
        assertEquals("transaction", opens(n.actions[0].actionIntent).getStringExtra("open"));

        nm.cancelAll();
        push("type", "wallet", "title", "Withdrawal paid", "body", "Rs 1,200 sent to your bank at 10:30");
        // A withdrawal takes the minus sign; with no amt field the 1,200 is read from the body.
        assertEquals("-\u20B91,200", text(only(), R.id.w_sign) + text(only(), R.id.w_amount));

        // The deposit the open Add Money screen waits for is consumed there: no tray note.
        nm.cancelAll();
        WalletBus.setWatching("ORDsg1234567890");
        push("type", "wallet", "title", "Money added", "body", "Added 100",
                "event", "deposit", "status", "added", "txn", "UPI1234567890");
        // The txn shares the watched order's last ten characters, so the push is taken there and
        // nothing is posted.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void chatAndNoticePushesOpenTheirScreens() {
        push("type", "chat", "title", "Support", "body", "We have credited it");
        Notification chat = only();
        assertEquals("chat", opens(chat.contentIntent).getStringExtra("open"));
        // Chat notifications are private like wallet ones.
        assertEquals(Notification.VISIBILITY_PRIVATE, chat.visibility);

        nm.cancelAll();
        push("type", "notice", "title", "Holiday", "body", "Markets closed on Friday");
        Notification notice = only();
        assertEquals("Markets closed on Friday", text(notice, R.id.body_notifi));
        // A notice opens Login with no screen to go to next.
        assertFalse(opens(notice.contentIntent).hasExtra("open"));
    }

    @Test
    public void foreignAndRecallPushesShowNothing() {
        push("type", "results", "title", "Morning Star", "body", "128-1",
                "google.c.sender.id", "999999");
        push("type", "bcast_recall", "id", "7", "title", "Offer", "body", "Withdrawn");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void domainPushMovesTheAppToAnAnsweringSpareBase() {
        // Port 9 on loopback is the discard port, where nothing is expected to answer, so it
        // stands for a base that does not reply.
        String live = rule.backend.base(), dead = "http://127.0.0.1:9/api2/index.php/api/";
        rule.app().getSharedPreferences("bases", 0).edit().putString("api_base_override", dead)
                .putString("spare_bases_cached", live).commit();
        push("type", "domain", "url", live);
        // The domain push makes the app switch its base to the spare that answers.
        rule.await(() -> live.equals(rule.app().getSharedPreferences("bases", 0).getString("api_base_override", "")));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aNewTokenIsKeptForTheNextLogin() {
        service.onNewToken("fresh-token");
        // The token is kept so the next login can send it.
        assertEquals("fresh-token", SessionIds.lastToken(rule.app()));
    }

    @Test
    public void switchedOffTypesStaySilent() {
        NotificationPrefs.set(rule.app(), NotificationPrefs.K_RESULTS, false);
        push("type", "results", "title", "Morning Star", "body", "128-1");
        assertTrue(posted().isEmpty());
        push("type", "chat", "title", "Support", "body", "Hello");
        // Turning results off leaves other types, such as chat, posting.
        assertEquals(1, posted().size());

        nm.cancelAll();
        NotificationPrefs.set(rule.app(), NotificationPrefs.K_MASTER, false);
        push("type", "chat", "title", "Support", "body", "Hello");
        push("type", "wallet", "title", "Money added", "body", "Added 100");
        // The master switch silences every type, wallet included.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void soundAndVibrationSwitchesPickAQuietChannel() {
        push("type", "notice", "title", "Holiday", "body", "Closed");
        // Default settings give the channel ending s1v1, which vibrates.
        assertTrue(nm.getNotificationChannel("notice_s1v1").shouldVibrate());

        nm.cancelAll();
        NotificationPrefs.set(rule.app(), NotificationPrefs.K_SOUND, false);
        NotificationPrefs.set(rule.app(), NotificationPrefs.K_VIBRATE, false);
        push("type", "notice", "title", "Holiday", "body", "Closed");

        // With sound and vibration off the earlier channel is removed and notifications go to the
        // s0v0 channel, which has neither.
        assertNull(nm.getNotificationChannel("notice_s1v1"));
        assertNull(nm.getNotificationChannel("notice_s0v0").getSound());
        assertFalse(nm.getNotificationChannel("notice_s0v0").shouldVibrate());
        assertEquals("notice_s0v0", only().getChannelId());
    }
}
