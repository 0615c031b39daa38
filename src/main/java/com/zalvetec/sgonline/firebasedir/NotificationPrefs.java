/*
 * Keeps boolean push toggles in the default shared preferences, where a key that was never written
 * reads as enabled. Each write through set re-evaluates the one FCM topic subscription, so
 * changing a toggle and updating the topic happen together. allowed combines the master switch
 * with a per-type check. The chat type always passes that check, and any unrecognised or null type
 * falls back to the results toggle. label uses the same type strings to produce display text.
 */
package com.zalvetec.sgonline.firebasedir;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

/** On-device push toggles, stored in the default shared preferences. */
public final class NotificationPrefs {

    public static final String TYPE_RESULTS = "results";
    public static final String TYPE_WALLET = "wallet";
    public static final String TYPE_NOTICE = "notice";
    public static final String TYPE_CHAT = "chat";

    public static final String K_MASTER = "notif_master";
    public static final String K_RESULTS = "notif_results";
    public static final String K_WALLET = "notif_wallet";
    public static final String K_NOTICE = "notif_notice";
    public static final String K_SOUND = "notif_sound";
    public static final String K_VIBRATE = "notif_vibrate";

    /** FCM topic updated by {@link #applyTopics}. */
    public static final String TOPIC_ALL = "1";

    private NotificationPrefs() {
    }

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    }

    public static boolean get(Context c, String key) {
        // A default of true means a fresh install has every toggle on, including sound and
        // vibrate.
        return prefs(c).getBoolean(key, true);
    }

    public static void set(Context c, String key, boolean enabled) {
        // apply updates the in-memory preferences at once, so applyTopics reads the new value
        // straight away.
        prefs(c).edit().putBoolean(key, enabled).apply();
        applyTopics(c);
    }

    public static boolean master(Context c) {
        return get(c, K_MASTER);
    }

    public static boolean sound(Context c) {
        return get(c, K_SOUND);
    }

    public static boolean vibrate(Context c) {
        return get(c, K_VIBRATE);
    }

    public static boolean allowed(Context c, String type) {
        // Example: with master off this returns false for every type, chat included.
        return master(c) && typeEnabled(c, type);
    }

    public static boolean typeEnabled(Context c, String type) {
        if (TYPE_WALLET.equals(type)) {
            return get(c, K_WALLET);
        }
        if (TYPE_NOTICE.equals(type)) {
            return get(c, K_NOTICE);
        }
        if (TYPE_CHAT.equals(type)) {
            // Support replies are always delivered.
            return true;
        }
        // Any type other than wallet, notice or chat, including null, "win" or "fall", uses the
        // results toggle.
        return get(c, K_RESULTS);
    }

    /** Updates the topic depending on the master switch and the "results"/"notice" toggles. */
    public static void applyTopics(Context c) {
        try {
            // Example: master on, results off, notice on keeps the subscription. The wallet toggle
            // never affects the topic.
            if (master(c) && (get(c, K_RESULTS) || get(c, K_NOTICE))) {
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_ALL);
            }
        } catch (Exception e) {
            // topic changes are best effort
        }
    }

    /** Display label for a notification type. */
    public static String label(String type) {
        if (TYPE_WALLET.equals(type)) {
            return "Wallet & withdrawals";
        }
        if (TYPE_NOTICE.equals(type)) {
            return "Notices & offers";
        }
        if (TYPE_CHAT.equals(type)) {
            return "Support replies";
        }
        // This fallback matches typeEnabled, where unlisted types use the results toggle.
        return "Game results";
    }
}
