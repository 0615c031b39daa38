package com.zalvetec.sgonline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** App-wide channel for wallet changes that arrive by push. Events are handed to
 *  the registered listeners on the main thread; nothing happens when no listener
 *  is registered. */
public final class WalletBus {

    /**
     * Copy-on-write: deliver walks a snapshot, so listeners may register or unregister, even
     * inside a callback, without ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    // The order reference currently being watched; an added deposit whose txn
    // matches it makes postFromPush return true.
    private static volatile String watching;

    /**
     * A null or blank reference makes matchesOrder false for every event.
     */
    public static void setWatching(String utr) { watching = utr; }

    private WalletBus() {
    }

    /** Hands the event to every listener; a failing listener is logged and skipped. */
    public static void dispatch(Event event) {
        // Delivers on the calling thread, unlike postFromPush.
        deliver(event);
    }

    private static void deliver(Event event) {
        for (Listener listener : listeners) {
            try {
                listener.onWalletEvent(event);
            } catch (Exception e) {
                Log.w("SGPush", "wallet listener failed", e);
            }
        }
    }

    /** Parsed wallet-event payload; every field is trimmed and never null. */
    public static final class Event {
        public final String event;
        public final String txn;
        public final String status;
        public final String amount;
        /** The wallet balance after this event; empty when the push carries none. */
        public final String balance;

        public Event(String event, String txn, String status, String amount,
                String balance) {
            this.event = nz(event);
            this.txn = nz(txn);
            this.status = nz(status);
            this.amount = nz(amount);
            this.balance = nz(balance);
        }

        private static String nz(String s) {
            return s == null ? "" : s.trim();
        }

        public boolean isDepositAdded() {
            return "deposit".equals(event) && "added".equals(status);
        }

        /** True when the last ten characters of this event's txn equal those of the
         *  watched reference, taken after its last "sg". */
        public boolean matchesOrder(String watched) {
            if (txn.isEmpty() || watched == null) return false;
            String w = watched.trim();
            // Case-sensitive. With no "sg" present, the whole trimmed reference is compared.
            int at = w.lastIndexOf("sg");
            if (at >= 0) w = w.substring(at + 2);
            // Example: watched "ORDsg1234567890123" leaves "4567890123", which matches txn
            // "TXN4567890123".
            if (w.length() > 10) w = w.substring(w.length() - 10);
            String t = txn.length() > 10 ? txn.substring(txn.length() - 10) : txn;
            return !w.isEmpty() && w.equals(t);
        }
    }

    public interface Listener {
        void onWalletEvent(Event event);
    }

    /** Parses a push payload, caches any carried balance and posts the event to the
     *  listeners on the main thread. Returns true when it is an added deposit for
     *  the watched order. */
    public static boolean postFromPush(Context ctx,
            Map<String, String> data) {
        try {
            // A null map yields an event with every field empty: not a deposit, and no balance
            // cached.
            Event ev = new Event(data == null ? null : data.get("event"),
                    data == null ? null : data.get("txn"),
                    data == null ? null : data.get("status"),
                    data == null ? null : data.get("amt"),
                    data == null ? null : data.get("bal"));
            // Cache the carried balance; a malformed value is ignored so the event
            // itself is still delivered.
            if (!ev.balance.isEmpty()) {
                try {
                    // Only validates. The trimmed string is stored as given, and
                    // Double.parseDouble also accepts forms such as "1e3".
                    Double.parseDouble(ev.balance);
                    PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                            .edit().putString("wallet", ev.balance).apply();
                } catch (NumberFormatException ignore) {
                }
            }
            // Computed before posting, so the result never waits on listeners.
            boolean watchedSuccess = ev.isDepositAdded() && ev.matchesOrder(watching);

            // Listeners always get the event, matched to the watched order or not.
            main.post(new DispatchRunnable(10, ev));
            return watchedSuccess;
        } catch (Exception e) {
            // Any exception lands here, such as a null ctx with a balance present: nothing is
            // posted and false is returned.
            Log.w("SGPush", "wallet bus post failed", e);
            return false;
        }
    }

    /** Adds a listener unless it is already registered. */
    public static void register(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public static void unregister(Listener l) {
        if (l != null) listeners.remove(l);
    }

}
