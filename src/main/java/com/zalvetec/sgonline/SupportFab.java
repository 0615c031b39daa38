/*
 * Adds a 56 dp round button to the bottom-end corner of a FrameLayout root, holding a 28 dp icon
 * and a hidden badge, and sends taps to open(). onResume stores this instance in the static weak
 * reference and requests the chat config. The asynchronous reply swaps the icon, sets the badge,
 * and stores chatOn and greeting. open() then reads those two fields to choose between the chat
 * screen, a wait toast, or a WhatsApp link. onChatPush reaches the resumed button from any thread
 * through the shared reference.
 */
package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.ChatConfig;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Floating support button over a screen. It opens the in-app chat when the server has it on (with
 * the unread count as a badge), otherwise a WhatsApp chat with the support number.
 */
public final class SupportFab {

    /** The resumed button; chat pushes refresh it from any thread. */
    private static volatile WeakReference<SupportFab> resumed = new WeakReference<>(null);

    private final Activity activity;
    private final ImageView icon;
    private final TextView badge;
    private final String mobile;
    private final String sessid;
    private final String appnum;
    /**
     * Stays false until a config reply arrives, so taps before then take the WhatsApp path.
     */
    private boolean chatOn;
    private String greeting = "";

    private SupportFab(Activity activity, FrameLayout fab, String mobile, String sessid, String appnum) {
        this.activity = activity;
        this.mobile = mobile;
        this.sessid = sessid;
        this.appnum = appnum;
        // Density turns dp into pixels; for example, 28 dp at density 3 gives 84 px.
        float d = activity.getResources().getDisplayMetrics().density;
        icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_support_agent);
        fab.addView(icon, new FrameLayout.LayoutParams(Math.round(28 * d), Math.round(28 * d), Gravity.CENTER));
        badge = new TextView(activity);
        badge.setBackgroundResource(R.drawable.bg_support_badge);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10f);
        badge.setGravity(Gravity.CENTER);
        // Starts hidden; only a config reply with chat on and unread above zero shows it.
        badge.setVisibility(View.GONE);
        fab.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        fab.setOnClickListener(v -> open());
    }

    /** Adds the button at the bottom end of root; null when root cannot hold it. */
    public static SupportFab attach(Activity activity, View root, String mobile, String sessid, String appnum) {
        // The button is placed by FrameLayout gravity, so callers must handle the null this
        // returns for any other root.
        if (!(root instanceof FrameLayout)) return null;
        float d = activity.getResources().getDisplayMetrics().density;
        FrameLayout fab = new FrameLayout(activity);
        fab.setBackgroundResource(R.drawable.bg_fab_support);
        fab.setContentDescription(activity.getString(R.string.cd_help_support));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(56 * d), Math.round(56 * d),
                Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, Math.round(16 * d), Math.round(16 * d));
        ((FrameLayout) root).addView(fab, lp);
        return new SupportFab(activity, fab, mobile, sessid, appnum);
    }

    /** Fetches the chat settings (per user when signed in) and shows them on the button. */
    static void loadConfig(SupportFab f) {
        // A per-user request needs both mobile and sessid to be non-empty; otherwise the general
        // endpoint is used.
        boolean user = f.mobile != null && !f.mobile.isEmpty() && f.sessid != null && !f.sessid.isEmpty();
        String lang = SupportChatActivity.appLang();
        Call<ChatConfig> call = user ? UrlFile.getInstance().getMyApi().chatConfigFor(lang, f.mobile, f.sessid)
                : UrlFile.getInstance().getMyApi().chatConfig(lang);
        // UrlFile gives Retrofit the main-thread executor, so this callback can update views
        // directly.
        call.enqueue(new Callback<ChatConfig>() {
            @Override
            public void onResponse(Call<ChatConfig> call, Response<ChatConfig> response) {
                ChatConfig c = response.body();
                // A missing body leaves the button as it was, and a network failure is ignored the
                // same way.
                if (c == null) return;
                MainNav.setChat(c.on, c.greeting, c.unread);
                f.chatOn = c.on;
                f.greeting = c.greeting != null ? c.greeting : "";
                f.icon.setImageResource(c.on ? R.drawable.ic_chat_24 : R.drawable.ic_support_agent);
                // For example, 150 unread shows "99+", while 7 shows "7".
                f.badge.setText(c.unread > 99 ? "99+" : String.valueOf(c.unread));
                f.badge.setVisibility(c.on && c.unread > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<ChatConfig> call, Throwable t) {
            }
        });
    }

    /** A chat push arrived: the resumed button reloads its unread count. Any thread. */
    public static void onChatPush() {
        SupportFab f = resumed.get();
        // Pushes may arrive off the main thread, so the work is posted to the button's activity UI
        // thread.
        if (f != null) f.activity.runOnUiThread(new DispatchRunnable(9, f));
    }

    public void onResume() {
        // Replaces any earlier resumed button, so only the screen in front receives push
        // refreshes.
        resumed = new WeakReference<>(this);
        loadConfig(this);
    }

    public void onPause() {
        // The identity check keeps the newer button when the next screen resumes before this one
        // pauses.
        if (resumed.get() == this) resumed = new WeakReference<>(null);
    }

    private void open() {
        if (chatOn) {
            activity.startActivity(new Intent(activity, SupportChatActivity.class).putExtra("greeting", greeting));
        } else if (appnum == null || appnum.trim().isEmpty()) {
            Toast.makeText(activity, R.string.loading_wait, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The wa.me link opens in WhatsApp or a browser; if no app can handle it, the
                // catch shows a toast instead of crashing.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + appnum + "?text=%20Hi%20Mr%20Admin")));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.chat_link_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
