package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarItemView;

import java.lang.ref.WeakReference;

import androidx.core.content.ContextCompat;

/**
 * Badges of the bottom navigation bar. Unread counts are pushed in by their loaders and remembered,
 * so a bar attached later gets them too. HOME uses a separate centre-mounted TextView badge; the other
 * tabs use {@link BadgeDrawable}. DOT = unread marker without a number.
 */
public final class MainNav {
    /**
     * Static holder only; badge state lives in static fields.
     */
    private MainNav() {}

    /** Menu ids of the bar's tabs. */
    public static final int HOME = R.id.nav_games, CHARTS = R.id.nav_charts, WALLET = R.id.nav_wallet,
            MY_BETS = R.id.nav_history, PROFILE = R.id.nav_profile, SUPPORT = R.id.nav_support;

    /** Sentinel: bare unread dot (no number). Counts are badges. */
    public static final int DOT = -1;

    /**
     * Last count per menu id, kept even while no bar is attached so attach() can replay it. Only
     * touched on the main thread, because setBadge hops there first.
     */
    private static final SparseIntArray counts = new SparseIntArray();
    /**
     * Weak, so a finished activity's bar is not kept alive. Until attach() runs, get() is null and
     * apply() only records.
     */
    private static WeakReference<BottomNavigationView> bar = new WeakReference<>(null);

    private static WeakReference<TextView> centreBadge = new WeakReference<>(null);
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Runs on the MAIN thread. HOME uses the centre-mounted TextView badge.
     */
    private static void apply(BottomNavigationView nav, int id, int count) {
        if (id == HOME) {
            TextView tv = centreBadge.get();
            if (tv == null) return;
            tv.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            // 7 shows "7" and 150 shows "99+". DOT (-1) makes the view visible with empty text,
            // because it is neither 0 nor positive.
            tv.setText(count > 99 ? "99+" : (count > 0 ? String.valueOf(count) : ""));
            return;
        }
        // With no bar the count is still stored in counts, and is painted on the next attach().
        if (nav == null) return;
        // Only paint badges for tabs that exist in this menu.
        if (nav.getMenu().findItem(id) == null) return;
        if (count == 0) {
            nav.removeBadge(id);
            return;
        }
        BadgeDrawable b = nav.getOrCreateBadge(id);
        // The background and text colours are set on every call, so a reused badge always gets
        // this style.
        b.setBackgroundColor(ContextCompat.getColor(nav.getContext(), R.color.ds_error));
        b.setBadgeTextColor(0xFFFFFFFF);
        if (count == DOT) {
            b.clearNumber();
        } else {
            // Three characters cap the number the way the HOME badge does, so 150 shows as "99+".
            b.setMaxCharacterCount(3);
            b.setNumber(count);
        }
        b.setVisible(true);
    }

    public static void attach(BottomNavigationView bottomNav, TextView centreBadgeTv) {
        bar = new WeakReference<>(bottomNav);
        centreBadge = new WeakReference<>(centreBadgeTv);
        // Styles Support before the replay, so the badges sit on the final item look.
        highlightSupport(bottomNav);
        // Replays every remembered count, HOME included, onto the new bar and centre badge.
        for (int i = 0; i < counts.size(); i++) apply(bottomNav, counts.keyAt(i), counts.valueAt(i));
    }

    /**
     * 0 when never set. A dot reads as DOT (-1), so callers must not treat the result as a plain
     * count.
     */
    public static int badge(int id) {
        return counts.get(id, 0);
    }

    // Live-chat state.
    private static volatile boolean chatOn = false;
    private static volatile String chatGreeting = "";

    public static boolean chatOn() {
        return chatOn;
    }

    public static String chatGreeting() {
        return chatGreeting;
    }

    /** Run a drawer/menu action; only a DrawerActivity host can do it. */
    public static boolean go(Activity host, int menuId) {
        if (!(host instanceof DrawerActivity)) return false;
        ((DrawerActivity) host).displaySelectedScreen(menuId);
        return true;
    }

    /** Make the Support item stand out: tinted icon, bold action-coloured label, over a rounded pill background. */
    private static void highlightSupport(BottomNavigationView nav) {
        View item = nav.findViewById(SUPPORT);
        // A no-op when the menu has no Support item or it is some other view.
        if (!(item instanceof NavigationBarItemView)) return;
        NavigationBarItemView nbi = (NavigationBarItemView) item;
        nbi.setIconTintList(ColorStateList.valueOf(0xFFE26100));
        nbi.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(nav.getContext(), R.color.ds_action)));
        int[] labels = {com.google.android.material.R.id.navigation_bar_item_small_label_view,
                com.google.android.material.R.id.navigation_bar_item_large_label_view};
        for (int id : labels) {
            View v = nbi.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            }
        }
        float d = nav.getResources().getDisplayMetrics().density;
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xFFFFE9D9); // soft pill fill
        pill.setCornerRadius(18f * d);
        LayerDrawable lpill = new LayerDrawable(new Drawable[]{pill});
        // Insets keep the pill inside the item: 10dp by 6dp, which is 30px by 18px at density 3.
        int inH = (int) (10 * d), inV = (int) (6 * d);
        lpill.setLayerInset(0, inH, inV, inH, inV);
        // Padding is captured before the background changes; it is restored on the line after.
        int pl = nbi.getPaddingLeft(), pt = nbi.getPaddingTop(), pr = nbi.getPaddingRight(), pb = nbi.getPaddingBottom();
        nbi.setItemBackground(new RippleDrawable(
                ColorStateList.valueOf(0x40E26100), lpill, null));
        nbi.setPadding(pl, pt, pr, pb); // setting the background resets the padding, so restore it
    }

    /** Set any tab's count/dot — THREAD-SAFE (off-thread callers hop to main). */
    public static void setBadge(int id, int count) {
        // Off-main calls are posted to the main looper, so updates apply in call order and the
        // last one wins.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> setBadge(id, count));
            return;
        }
        counts.put(id, count);
        apply(bar.get(), id, count);
    }

    /**
     * Drive the Support badge from the chat state. When chat is off, the badge is cleared; otherwise it
     * shows the unread count (never negative).
     */
    public static void setChat(boolean on, String greeting, int unread) {
        // Both fields are volatile and are written before the badge update, so
        // chatOn()/chatGreeting() see them from any thread.
        chatOn = on;
        chatGreeting = greeting == null ? "" : greeting;
        // Clamping also stops an unread of -1 being read as DOT; for example -3 becomes 0 and
        // clears the badge.
        setBadge(SUPPORT, on ? Math.max(0, unread) : 0);
    }

    /** Show or clear a bare unread dot on a tab. */
    public static void setDot(int id, boolean on) {
        setBadge(id, on ? DOT : 0);
    }
}
