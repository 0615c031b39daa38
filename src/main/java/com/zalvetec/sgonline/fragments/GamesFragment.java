/*
 * Runs the home screen that lists markets, reads their live state from the server and keeps it
 * current while the screen is visible. The flow begins in onCreateView, which first reads
 * preferences and the session, then starts the list, wallet, admin and status requests. getGames
 * shows rows from a JSON cache in preferences first, dimmed and untouchable, then replaces them
 * with the server reply. showRows sorts and diffs each batch into the shared list that the games
 * adapter reads. A one-second main-thread clock and live events keep the rows, header chips and
 * quick tiles fresh, and onResume/onPause start and stop both.
 */
package com.zalvetec.sgonline.fragments;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.reflect.TypeToken;

import com.zalvetec.sgonline.ABActivity;
import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.CheckinCard;
import com.zalvetec.sgonline.DrawerActivity;
import com.zalvetec.sgonline.LiveEvents;
import com.zalvetec.sgonline.Login;
import com.zalvetec.sgonline.MainNav;
import com.zalvetec.sgonline.MarketClock;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ResultDialog;
import com.zalvetec.sgonline.SelectKgGameActivity;
import com.zalvetec.sgonline.SupportChatActivity;
import com.zalvetec.sgonline.TypefaceUtil;
import com.zalvetec.sgonline.adapters.AdptKgGames;
import com.zalvetec.sgonline.adapters.HomeHeaderAdapter;
import com.zalvetec.sgonline.api.files.Bases;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Admin;
import com.zalvetec.sgonline.api.response.ChatConfig;
import com.zalvetec.sgonline.api.response.CheckinStatus;
import com.zalvetec.sgonline.api.response.KgGames;
import com.zalvetec.sgonline.api.response.KsStatus;
import com.zalvetec.sgonline.api.response.Services;
import com.zalvetec.sgonline.api.response.TimesNowKg;
import com.zalvetec.sgonline.api.response.UserLogin;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class GamesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lets the static onChatPush reach the currently resumed instance without holding the fragment
     * in memory after it is gone.
     */
    private static WeakReference<GamesFragment> onScreen = new WeakReference<>(null);

    private boolean chatOn = false;
    private String chatGreeting = "";

    /**
     * Entry point for a chat push from outside the fragment; does nothing unless an instance is
     * registered and attached. isResumed is checked inside the posted runnable because the
     * fragment can pause between the post and its run.
     */
    public static void onChatPush() {
        GamesFragment f = onScreen.get();
        if (f != null && f.getActivity() != null)
            f.getActivity().runOnUiThread(() -> {
                if (f.isResumed()) f.loadChatConfig();
            });
    }

    /**
     * Re-applies the tile permissions and rebinds the check-in card with its current status, so a
     * change in permissions shows without a reload.
     */
    public void refreshPermissionVisibility() {
        applyPermissionVisibility();
        if (checkin != null) checkin.bind(checkin.status());
    }

    private View chatButton;
    private View textViewStar;
    private View textViewAB;
    private TextView textViewWallet;
    private String mob;
    private String usessid;
    private String displayName, appnum, starstatus;
    private Services user;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    private ImageView supportIcon;
    private TextView supportBadge;
    View view;
    private String gameId;
    private String gotym;
    private String gctym;
    private String opan;
    private String odigi;
    private String cpan;
    private String cdigi;
    private Admin admin;

    public static final String PREF_GAMES_CACHE = "cache_kg_games_v1";

    private boolean showingStale = false;

    private boolean liveGamesShown = false;
    List<KgGames> gameslist = new ArrayList<>();
    private String jpstatus = "1";
    /**
     * Holds one String[] per market, laid out as [0] getId, [1] displayName, [2] getGotym, [3]
     * getGctym, [4] getOpan, [5] getOdigi, [6] getCpan, [7] getCdigi, [8] getNow, [9] getBgColor,
     * [10] "1" when off today else "0". The games adapter reads this same list object, so it is
     * only ever cleared and refilled in place.
     */
    private final List<String[]> list = new ArrayList<>();
    private HomeHeaderAdapter header;
    private AdptKgGames gamesAdapter;
    private final Handler clock = new android.os.Handler(android.os.Looper.getMainLooper());
    private boolean clockOn = false;
    private long lastChipPass = 0L;
    private long lastDeadlineReload = 0L;
    /**
     * Minimum gap between reloads started by the clock, and the age past which a resumed screen
     * refetches.
     */
    private static final long FALLBACK_MS = 60_000L;
    /**
     * Stays 0 until the first live list arrives; fallbackRefresh treats 0 as "nothing loaded yet"
     * and leaves the first load to onCreateView.
     */
    private long lastGamesAt = 0L;
    private boolean userRefresh = false;
    private boolean flashNext = false;
    private String flashMarket = null;
    /**
     * A live event marks the next list reply for flashing and names the market by display name;
     * getGames uses both flags and then clears them.
     */
    final LiveEvents.Listener live = e -> {
        if (!isAdded() || view == null) return;
        flashNext = true;
        flashMarket = e.market;
        com.zalvetec.sgonline.Haptics.tick(view);
        reload();
    };
    /**
     * Header chip entries returned by the last header.submit; clockTick scans their deadlines to
     * spot a chip that has just run out.
     */
    private List<HomeHeaderAdapter.Entry> stripNow = new ArrayList<>();

    /**
     * Each tick advances the header countdowns. The chips and adapter rows are repainted when a
     * chip deadline has passed or 30 s have elapsed since the last pass. A passed deadline also
     * triggers a reload, but at most once per FALLBACK_MS. The next tick is aligned to just after
     * the next whole second: at now % 1000 = 730 the delay is 1000 - 730 + 5 = 275 ms.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (!clockOn) return;
            long now = System.currentTimeMillis();
            if (header != null) header.tick(now);
            boolean due = false;
            for (HomeHeaderAdapter.Entry e : stripNow) if (e.deadline <= now) { due = true; break; }
            if (due || now - lastChipPass >= 30_000L) refreshClock(false);
            if (due && now - lastDeadlineReload > FALLBACK_MS) {
                lastDeadlineReload = now;
                reload();
            }
            clock.postDelayed(this, 1000L - (now % 1000L) + 5);
        }
    };

    // Swallows touches on the list while cached rows are shown
    private final RecyclerView.OnItemTouchListener staleBlocker = new RecyclerView.SimpleOnItemTouchListener() {
        @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return showingStale;
        }
    };
    String tdate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
    SwipeRefreshLayout swipeRefreshLayout;
    private AnimatorSet badgePulse;
    private CheckinCard checkin;
    private com.zalvetec.sgonline.ShimmerLayout skeleton;
    private TextView segMainStatus, segStarStatus, segJpStatus, homeError;

    /**
     * Counts MarketClock states 4 and 5 as shut; showRows uses this to sort those rows last.
     */
    private static boolean isShut(String[] row, long now) {
        int s = MarketClock.state(row, now);
        return s == 4 || s == 5;
    }

    /**
     * Builds a comparable result string from the row, e.g. opan "123", odigi "6", cdigi "4", cpan
     * "455" gives "123-64-455". getGames compares these strings to find markets whose result
     * changed.
     */
    private static String resultOf(String[] r) {
        return r[4] + "-" + r[5] + r[7] + "-" + r[6];
    }

    /**
     * Formats a wallet amount with two decimals and a rupee sign, e.g. "12.5" becomes "₹12.50".
     * Text that fails to parse is shown raw after the sign, e.g. "abc" gives "₹abc".
     */
    public static String rupees(String value) {
        try {
            NumberFormat nf = NumberFormat.getInstance(new Locale("en", "IN"));
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            return "₹" + nf.format(Double.parseDouble(value.trim()));
        } catch (Exception e) {
            return "₹" + value;
        }
    }

    /**
     * The listener is removed before it is added again, so repeated calls never stack two
     * blockers. Alpha 0.55 marks cached rows visually.
     */
    private void setStale(RecyclerView rv, boolean on) {
        showingStale = on;
        rv.removeOnItemTouchListener(staleBlocker);
        if (on) rv.addOnItemTouchListener(staleBlocker);
        rv.setAlpha(on ? 0.55f : 1f);
    }

    /**
     * dataChanged is true only when showRows calls this; showRows has already dispatched the diff
     * and repaints the tiles itself. Otherwise every row gets a PAYLOAD_TICK rebind so countdowns
     * update without a full rebind.
     */
    private void refreshClock(boolean dataChanged) {
        lastChipPass = System.currentTimeMillis();
        if (header != null) stripNow = header.submit(list, lastChipPass);
        if (!dataChanged && gamesAdapter != null && !list.isEmpty())
            gamesAdapter.notifyItemRangeChanged(0, list.size(), AdptKgGames.PAYLOAD_TICK);
        if (!dataChanged) paintQuickTiles();
    }

    /**
     * Registers for home live events only while visible; onPause and onHiddenChanged call this
     * with false.
     */
    private void setLive(boolean on) {
        if (on) LiveEvents.register(MainNav.HOME, live);
        else LiveEvents.unregister(MainNav.HOME, live);
    }

    /**
     * Reloads on return to the screen only when a list was loaded before and is more than a minute
     * old.
     */
    private void fallbackRefresh() {
        if (lastGamesAt <= 0) return;
        if (System.currentTimeMillis() - lastGamesAt > FALLBACK_MS) reload();
    }

    /**
     * Header chips sit above the game rows in one ConcatAdapter. Change animations are turned off
     * so the per-second payload rebinds do not crossfade.
     */
    private void setupList() {
        RecyclerView rv = view.findViewById(R.id.abgamesRecycler);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        header = new HomeHeaderAdapter(this::playFromStrip);
        gamesAdapter = new AdptKgGames(getActivity(), list);
        rv.setAdapter(new ConcatAdapter(header, gamesAdapter));
        if (rv.getItemAnimator() instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);

        // The chat button's hit rect is only known after layout, so the touch area is widened in a
        // runnable posted to its parent.
        View shim = view.findViewById(R.id.tv_wappnum);
        if (shim != null && shim.getParent() instanceof View) {
            View parent = (View) shim.getParent();
            parent.post(() -> handleTouchArea(shim, parent));
        }
    }

    private void setupQuickTiles() {
        segMainStatus = view.findViewById(R.id.seg_main_status);
        segStarStatus = view.findViewById(R.id.seg_star_status);
        segJpStatus = view.findViewById(R.id.seg_jp_status);
        paintQuickTiles();
    }

    /**
     * Reads list, starstatus and jpstatus. The main tile is hidden while there are no rows.
     */
    private void paintQuickTiles() {
        if (segMainStatus == null || getContext() == null) return;
        long now = System.currentTimeMillis();
        int open = 0;
        for (String[] r : list) {
            int s = MarketClock.state(r, now);
            // states 1-3 count as open markets
            if (s == 1 || s == 2 || s == 3) open++;
        }
        segMainStatus.setText(list.isEmpty() ? "" : getResources().getQuantityString(R.plurals.markets_open, open, open));
        segMainStatus.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        paintTileStatus(segStarStatus, starstatus);
        paintTileStatus(segJpStatus, jpstatus);

        // Appends the visible status chip text to the tile's content description, so screen
        // readers hear e.g. "Starline, closed today".
        if (textViewStar != null)
            textViewStar.setContentDescription(getString(R.string.starline)
                    + ((segStarStatus != null && segStarStatus.getVisibility() == View.VISIBLE) ? ", " + segStarStatus.getText() : ""));
        if (textViewAB != null)
            textViewAB.setContentDescription(getString(R.string.jackpot)
                    + ((segJpStatus != null && segJpStatus.getVisibility() == View.VISIBLE) ? ", " + segJpStatus.getText() : ""));
    }

    /**
     * A null status means the status has not arrived yet, and the chip stays hidden. "0" shows
     * closed today; any other value shows open now.
     */
    private void paintTileStatus(TextView chip, String status) {
        if (chip == null) return;
        if (status == null) { chip.setVisibility(View.GONE); return; }
        chip.setVisibility(View.VISIBLE);
        chip.setText("0".equals(status) ? R.string.tile_closed_today : R.string.tile_open_now);
    }

    /**
     * Asks the server whether the chip's market (row id r[0]) can be played right now. Date "1" or
     * "2" opens game selection, with "2" sending type "jd" and "1" sending "normal". Any other
     * value shows a closed notice and reloads, since the visible list is out of date.
     */
    void playFromStrip(HomeHeaderAdapter.Entry e) {
        if (e == null || Objects.equals(mob, "2222222222") || getActivity() == null) return;
        if (view != null) com.zalvetec.sgonline.Haptics.tick(view);
        final String[] r = e.row;
        UrlFile.getInstance().getMyApi().timesNowKg(r[0]).enqueue(new Callback<TimesNowKg>() {
            @Override
            public void onResponse(Call<TimesNowKg> call, Response<TimesNowKg> response) {
                if (!isAdded() || getActivity() == null) return;
                TimesNowKg t = response.body();
                if (t == null) return;
                if (!Objects.equals(t.getStatus(), "true")) {
                    ResultDialog.error(getActivity(), t.getMessage());
                    return;
                }
                String date = t.getDate();
                if ("1".equals(date) || "2".equals(date)) {
                    Intent i = new Intent(getContext(), SelectKgGameActivity.class);
                    i.putExtra("gmpos", r[0]);
                    i.putExtra("gmnm", r[1]);
                    i.putExtra("gmtype", "2".equals(date) ? "jd" : "normal");
                    startActivity(i);
                    return;
                }
                ResultDialog.info(getActivity(), r[1], getString(R.string.cs_closed_now));
                reload();
            }
            @Override
            public void onFailure(Call<TimesNowKg> call, Throwable t) {
                if (!isAdded()) return;
                ResultDialog.error(getActivity(), null);
            }
        });
    }

    /**
     * Never shows the skeleton over rows already on screen, whether they are cached or live.
     */
    private void showSkeleton(boolean on) {
        if (skeleton == null) return;
        if (on && !list.isEmpty()) on = false;
        skeleton.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * The chat button is hidden here whatever its permissions.
     */
    private void applyPermissionVisibility() {
        if (textViewStar != null)
            textViewStar.setVisibility(com.zalvetec.sgonline.PermissionsCache.navAllowed("starline")
                    ? View.VISIBLE : View.GONE);
        if (textViewAB != null)
            textViewAB.setVisibility(com.zalvetec.sgonline.PermissionsCache.navAllowed("jackpot")
                    ? View.VISIBLE : View.GONE);
        if (chatButton != null)
            chatButton.setVisibility(View.GONE);

    }

    public GamesFragment() {
    }

    /**
     * view is null before onCreateView; the fixed mob value also disables every server load in
     * this class.
     */
    public void reload() {
        if (view == null || Objects.equals(mob, "2222222222")) return;
        getGames();

        getKsSatus();
    }

    private static final int NAV_ADD_POINTS = R.id.nav_addpoints;
    private static final int NAV_WITHDRAW_POINTS = R.id.nav_withdrawpoints;

    /**
     * Switches drawer screens only when the host is a DrawerActivity; otherwise the tap does
     * nothing.
     */
    private void goDrawer(int itemId) {
        if (getActivity() instanceof DrawerActivity)
            ((DrawerActivity) getActivity()).displaySelectedScreen(itemId);
    }

    void handleAddPointsTap(View v) { goDrawer(NAV_ADD_POINTS); }
    void handleWithdrawTap(View v) { goDrawer(NAV_WITHDRAW_POINTS); }
    /**
     * A null starstatus means the status request has not answered yet, so it is fetched again and
     * the user is asked to wait. Values other than "1" and "0" do nothing.
     */
    void handleStarlineTap(View v) {
        if (Objects.equals(mob, "2222222222")) return;
        com.zalvetec.sgonline.Haptics.tick(v);
        if (starstatus == null) {
            getKsSatus();
            Toast.makeText(getContext(), R.string.loading_wait, Toast.LENGTH_SHORT).show();
        } else if (starstatus.equals("1")) {
            Intent intent = new Intent(getContext(), ABActivity.class);
            intent.putExtra("wap", appnum);
            intent.putExtra("gm", "ks"); //"ks" Starline, "ab" Jackpot
            startActivity(intent);
        } else if (starstatus.equals("0")) {
            ResultDialog.info(getActivity(), getString(R.string.starline), getString(R.string.closed_for_today_body));
        }
    }

    /**
     * jpstatus starts as "1", so a tap before the status arrives passes to the permission check.
     * The closed check runs before the permission check.
     */
    void handleJackpotTap(View v) {
        if (Objects.equals(mob, "2222222222")) return;
        com.zalvetec.sgonline.Haptics.tick(v);
        if ("0".equals(jpstatus)) {
            ResultDialog.info(getActivity(), getString(R.string.jackpot), getString(R.string.closed_for_today_body));
            return;
        }
        if (!com.zalvetec.sgonline.PermissionsCache.gameEnabled("jackpot")) {
            ResultDialog.info(getActivity(), getString(R.string.jackpot), getString(R.string.restricted_for_account));
            return;
        }
        Intent intent = new Intent(getContext(), ABActivity.class);
        intent.putExtra("wap", appnum);
        intent.putExtra("gm", "ab"); //"ks" Starline, "ab" Jackpot
        startActivity(intent);
    }

    /**
     * Opens the in-app chat once loadChatConfig has turned it on. Otherwise it uses the admin
     * number, falling back to the "wapp" preference that getAdmin saves.
     */
    void handleChatTap(View v) {
        if (Objects.equals(mob, "2222222222")) return;
        if (chatOn) {
            android.content.Intent i = new android.content.Intent(getContext(), SupportChatActivity.class);
            i.putExtra("greeting", chatGreeting);
            startActivity(i);
            return;
        }

        if (appnum == null || appnum.trim().isEmpty()) appnum = settings.getString("wapp", "");
        if (appnum == null || appnum.trim().isEmpty()) {
            Toast.makeText(getContext(), R.string.loading_wait, Toast.LENGTH_SHORT).show();
            return;
        }

        goToWebPage("https://wa.me/" + appnum + "?text=%20Hi%20Mr%20Admin");
    }

    /**
     * Any change in check-in status refreshes the wallet, since a check-in can change the balance;
     * the status value itself is not read.
     */
    void handleCheckinStatus(CheckinStatus status) { getWallet(mob, usessid); }

    /**
     * liveGamesShown stops a slow cache read from replacing rows that already came from the
     * server. The refresh spinner stays on to show that live data is still pending.
     */
    void handleCachedRows(List<String[]> rows) {
        if (!isAdded() || liveGamesShown || view == null || getActivity() == null) return;
        RecyclerView rv = view.findViewById(R.id.abgamesRecycler);
        showRows(rows);
        setStale(rv, true);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
    }
    /**
     * Extends the button's touch target 6 dp above and below its drawn bounds, scaled by screen
     * density.
     */
    private void handleTouchArea(View button, View root) {
        android.graphics.Rect r = new android.graphics.Rect();
        button.getHitRect(r);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        r.top -= pad; r.bottom += pad;
        root.setTouchDelegate(new android.view.TouchDelegate(r, button));
    }

    public void goToWebPage(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Uses the per-user config call only when both mob and usessid are non-empty; otherwise it
     * uses the language-only call. Failures are silent, and the previous chat state stays.
     */
    void loadChatConfig() {
        String lang = SupportChatActivity.appLang();
        Call<ChatConfig> call = (mob != null && !mob.isEmpty() && usessid != null && !usessid.isEmpty())
                ? UrlFile.getInstance().getMyApi().chatConfigFor(lang, mob, usessid)
                : UrlFile.getInstance().getMyApi().chatConfig(lang);
        call.enqueue(new Callback<ChatConfig>() {
            @Override public void onResponse(Call<ChatConfig> call, Response<ChatConfig> response) {
                ChatConfig c = response.body();
                if (c == null) return;
                MainNav.setChat(c.on, c.greeting, c.unread);
                // A disabled config turns the in-app chat off and hides its badge.
                if (!c.on) { chatOn = false; showUnread(0); return; }
                chatOn = true;
                showUnread(c.unread);
                chatGreeting = c.greeting != null ? c.greeting : "";
                if (supportIcon != null) supportIcon.setImageResource(R.drawable.ic_chat_24);
            }
            @Override public void onFailure(Call<ChatConfig> call, Throwable t) {}
        });
    }

    /**
     * On status "true", stores the payment id and contact number, and caches the contact number in
     * appnum for handleChatTap. commit writes synchronously.
     */
    private void getAdmin() {
        UrlFile.getInstance().getMyApi().getAdmin().enqueue(new Callback<Admin>() {
            @Override
            public void onResponse(Call<Admin> call, Response<Admin> response) {
                admin = response.body();
                if (admin == null) return;
                if (admin.getStatus().equals("false")) {

                } else if (admin.getStatus().equals("true")) {
                    editor.putString("upi", admin.getUpiid());
                    editor.putString("wapp", admin.getWapp());
                    editor.commit();
                    appnum = admin.getWapp();
                    Bases.saveSpares(getActivity(), admin.getSpares());
                }
            }

            @Override
            public void onFailure(Call<Admin> call, Throwable t) {
                ApiError.show(getActivity(), t);
            }
        });
    }

    /**
     * A status of "false" opens a dialog that cannot be cancelled.
     */
    public void getUserData() {
        // Read at each call, so a screen left open past midnight sends the new day, and in the
        // Latin digits the server reads whatever the phone's language.
        tdate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
        UrlFile.getInstance().getMyApi().getUserData(tdate).enqueue(new Callback<Services>() {
            @Override
            public void onResponse(Call<Services> call, Response<Services> response) {
                user = response.body();
                if (user == null) return;
                if (isAdded() && getActivity() != null && Objects.equals(user.getStatus(), "false")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Time Error");
                    builder.setMessage("Please check mobile time");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.show();
                }
            }

            @Override
            public void onFailure(Call<Services> call, Throwable t) {
                ApiError.show(getActivity(), t);
            }
        });

    }

    /**
     * Updates both tile statuses together and repaints the tiles. Failures are only logged, so the
     * tiles keep their last values.
     */
    private void getKsSatus() {
        UrlFile.getInstance().getMyApi().getKsStaus().enqueue(new Callback<KsStatus>() {
            @Override
            public void onFailure(Call<KsStatus> call, Throwable t) {
                Log.e("error", String.valueOf(t.getMessage()));
            }

            @Override
            public void onResponse(Call<KsStatus> call, Response<KsStatus> response) {
                KsStatus ksStatus = response.body();
                if (ksStatus == null) return;
                if (Objects.equals(ksStatus.getStatus(), "true")) {
                    starstatus = ksStatus.getStarstatus();
                    jpstatus = ksStatus.getJpstatus();
                    paintQuickTiles();
                } else if (Objects.equals(ksStatus.getStatus(), "false")) {
                }
            }
        });

    }

    /**
     * Runs on the background thread started by showCachedGames. JSON that cannot be parsed removes
     * the cache entry, so it is not read again. An empty array shows nothing. Rows are handed to
     * the UI thread for display.
     */
    void handleCachedGames(String json) {
        List<String[]> rows = null;
        try {
            KgGames[] arr = new Gson().fromJson(json, TypeToken.get(KgGames[].class));
            if (arr != null && arr.length > 0) rows = toRows(java.util.Arrays.asList(arr));
        } catch (Exception e) {
            if (settings != null) settings.edit().remove(PREF_GAMES_CACHE).apply();
        }
        if (rows == null || rows.isEmpty()) return;
        Activity a = getActivity();
        List<String[]> cachedRows = rows;
        if (a != null) a.runOnUiThread(() -> handleCachedRows(cachedRows));
    }

    /**
     * Builds the same row layout as getGames, skipping null entries and markets that
     * PermissionsCache does not allow.
     */
    private List<String[]> toRows(List<KgGames> gotGames) {
        List<String[]> out = new ArrayList<>();
        for (KgGames g : gotGames) {
            if (g == null || !com.zalvetec.sgonline.PermissionsCache.marketAllowed(g.getId())) continue;
            out.add(new String[]{
                    g.getId(), g.displayName(),
                    g.getGotym(), g.getGctym(),
                    g.getOpan(), g.getOdigi(), g.getCpan(), g.getCdigi(),
                    g.getNow(), g.getBgColor(),
                    g.isOffToday() ? "1" : "0"});
        }
        return out;
    }

    private void showCachedGames() {
        if (settings == null || view == null || getActivity() == null) return;
        String json = settings.getString(PREF_GAMES_CACHE, "");
        if (json.isEmpty()) return;
        new Thread(() -> handleCachedGames(json), "sg-games-cache").start();
    }

    /**
     * The cache is read only for the first load, when list is still empty. Later reloads keep the
     * rows on screen until the reply arrives.
     */
    private void getGames() {
        getUserData();
        if (list.isEmpty()) { showSkeleton(true); showCachedGames(); }
        if (homeError != null) homeError.setVisibility(View.GONE);
        UrlFile.getInstance().getMyApi().getKgGames().enqueue(new Callback<List<KgGames>>() {
            @Override
            public void onResponse(Call<List<KgGames>> call, Response<List<KgGames>> response) {
                if (!isAdded() || GamesFragment.this.view == null) return;
                // The raw reply, including markets not allowed for this user, is cached; the
                // filtering happens when rows are built, both here and in toRows.
                GamesFragment.this.gameslist = response.body();
                if (gameslist != null && settings != null) {
                    try { settings.edit().putString(PREF_GAMES_CACHE,
                            new Gson().toJson(gameslist)).apply(); } catch (Exception ignored) {}
                }
                if (GamesFragment.this.gameslist != null) {
                    List<String[]> rows = new ArrayList<>();
                    for (int i = 0; i < GamesFragment.this.gameslist.size(); i++) {
                        if (!com.zalvetec.sgonline.PermissionsCache.marketAllowed(GamesFragment.this.gameslist.get(i).getId())) continue;
                        GamesFragment.this.gameId = GamesFragment.this.gameslist.get(i).getId();
                        GamesFragment.this.displayName = GamesFragment.this.gameslist.get(i).displayName();
                        GamesFragment.this.gotym = GamesFragment.this.gameslist.get(i).getGotym();
                        GamesFragment.this.gctym = GamesFragment.this.gameslist.get(i).getGctym();
                        GamesFragment.this.opan = GamesFragment.this.gameslist.get(i).getOpan();
                        GamesFragment.this.odigi = GamesFragment.this.gameslist.get(i).getOdigi();
                        GamesFragment.this.cpan = GamesFragment.this.gameslist.get(i).getCpan();
                        GamesFragment.this.cdigi = GamesFragment.this.gameslist.get(i).getCdigi();
                        rows.add(new String[]{GamesFragment.this.gameId, GamesFragment.this.displayName, GamesFragment.this.gotym, GamesFragment.this.gctym, GamesFragment.this.opan, GamesFragment.this.odigi, GamesFragment.this.cpan, GamesFragment.this.cdigi, GamesFragment.this.gameslist.get(i).getNow(), GamesFragment.this.gameslist.get(i).getBgColor(), GamesFragment.this.gameslist.get(i).isOffToday() ? "1" : "0"});
                    }
                    RecyclerView rv = GamesFragment.this.view.findViewById(R.id.abgamesRecycler);
                    // A row flashes if its result string differs from the one shown before, or if
                    // its display name matches the live event's market, ignoring case and
                    // surrounding spaces. For example, "123-64-455" becoming "123-64-466" flashes
                    // that id. A market new to the list flashes only by name.
                    if (flashNext && gamesAdapter != null) {
                        java.util.HashMap<String, String> before = new java.util.HashMap<>();
                        for (String[] r : list) before.put(r[0], resultOf(r));
                        java.util.HashSet<String> changed = new java.util.HashSet<>();
                        for (String[] r : rows) {
                            String prior = before.get(r[0]);
                            boolean affected = flashMarket != null
                                    && r[1] != null && r[1].trim().equalsIgnoreCase(flashMarket.trim());
                            if ((prior != null && !prior.equals(resultOf(r))) || affected) changed.add(r[0]);
                        }
                        gamesAdapter.flash(changed);
                        flashNext = false;
                        flashMarket = null;
                    }
                    showRows(rows);
                    lastGamesAt = System.currentTimeMillis();
                    liveGamesShown = true;
                    // Clears the stale state only after the live rows are in, so cached rows are
                    // never touchable.
                    setStale(rv, false);
                    if (userRefresh) {
                        userRefresh = false;
                        com.zalvetec.sgonline.Haptics.confirm(rv);
                    }
                }
                showSkeleton(false);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                // The error view shows only when nothing is on screen and the reply had no body.
                // Rows already on screen stay in place.
                if (homeError != null) homeError.setVisibility((list.isEmpty() && gameslist == null) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<List<KgGames>> call, Throwable t) {
                if (!isAdded() || GamesFragment.this.view == null) return;
                ApiError.show(getActivity(), t);
                showSkeleton(false);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                // After a failure, rows already on screen (cached or earlier) stay visible and the
                // error view stays hidden.
                if (homeError != null) homeError.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Status "true" shows the balance and saves it under "wallet". Status "false" sends the user
     * to Login and finishes every activity in the task. The isAdded check keeps a reply that
     * arrives after the screen closes from reaching getActivity.
     */
    public void getWallet(String mob, String usessid) {
        UrlFile.getInstance().getMyApi().getWallets(mob, usessid).enqueue(new Callback<UserLogin>() {
            @Override
            public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                UserLogin userLogin = response.body();
                if (userLogin == null) return;
                if (Objects.equals(userLogin.getStatus(), "true")) {
                    textViewWallet.setText(rupees(userLogin.getWallet()));
                    if (settings != null && userLogin.getWallet() != null)
                        settings.edit().putString("wallet", userLogin.getWallet()).apply();
                } else if (Objects.equals(userLogin.getStatus(), "false") && isAdded()) {
                    // A reply that comes after the screen was left has no activity to log out from.
                    Intent intent = new Intent(getActivity().getApplicationContext(), Login.class);
                    startActivity(intent);
                    getActivity().finishAffinity();
                }

            }

            @Override
            public void onFailure(Call<UserLogin> call, Throwable t) {
                Log.e("error", String.valueOf(t.getMessage()));
                ApiError.show(getActivity(), t);
            }
        });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // settings, mob and usessid must be read before the loads below, because every request and
        // the demo-number check use them.
        view = inflater.inflate(R.layout.fragment_games, container, false);
        TypefaceUtil.overrideFont(getContext(), "SERIF", "fonts/osr.ttf");
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = settings.edit();
        mob = settings.getString("umob", "");
        usessid = settings.getString("usessid", "");
        chatButton = view.findViewById(R.id.tv_wappnum);
        supportIcon = view.findViewById(R.id.iv_support_icon);
        supportBadge = view.findViewById(R.id.tv_support_badge);
        loadChatConfig();
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        swipeRefreshLayout.setOnRefreshListener(GamesFragment.this);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.ds_primary));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.ds_surface_high));
        skeleton = view.findViewById(R.id.home_skeleton);
        homeError = view.findViewById(R.id.home_error);
        setupList();
        setupQuickTiles();
        View demoTab = view.findViewById(R.id.tvDemo);
        if (demoTab != null) demoTab.setSelected(true);
        hideKeyboard(getActivity());

        // The wallet text view lives in the host activity's layout, not in this fragment's view.
        textViewWallet = getActivity().findViewById(R.id.all_wallet);
        textViewAB = view.findViewById(R.id.tvab);
        textViewStar = view.findViewById(R.id.tvjackpot);

        View addMoney = view.findViewById(R.id.btn_add_money);
        addMoney.setOnClickListener(v -> handleAddPointsTap(v));
        View wdraw = view.findViewById(R.id.btn_withdraw);
        wdraw.setOnClickListener(v -> handleWithdrawTap(v));

        textViewStar.setOnClickListener(this::handleStarlineTap);
        textViewAB.setOnClickListener(this::handleJackpotTap);

        if (!Objects.equals(mob, "2222222222")) {
            getAdmin();
            getGames();
            getWallet(mob, usessid);
            getKsSatus();
        }
        chatButton.setOnClickListener(this::handleChatTap);

        // Runs after textViewStar, textViewAB and chatButton are assigned. Before that its null
        // checks would hide nothing.
        applyPermissionVisibility();

        if (!Objects.equals(mob, "2222222222")) {
            // hideWhenDone(true) is passed to CheckinCard.attach before the listener and first
            // load are set.
            checkin = CheckinCard.attach(getActivity(), view, mob, usessid)
                    .hideWhenDone(true);
            if (checkin != null) { checkin.listener(this::handleCheckinStatus); checkin.load(false); }
        }

        return view;
    }

    /**
     * When nothing has focus, a new unattached View stands in so that hideSoftInputFromWindow
     * still gets a view to take a token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Restarts the clock and live events only when resumed; otherwise onResume does it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) { stopClock(); setLive(false); }
        else if (isResumed()) { startClock(); setLive(true); fallbackRefresh(); }
    }

    /**
     * onScreen is cleared only if it still points to this instance, so a newer resumed instance
     * stays reachable.
     */
    @Override
    public void onPause() {
        stopClock();
        setLive(false);
        if (onScreen.get() == this) onScreen = new WeakReference<>(null);
        stopBadgePulse();
        if (checkin != null) checkin.stopPulse();
        super.onPause();
    }

    /**
     * The spinner is stopped straight away. userRefresh makes the next successful list reply
     * confirm with a haptic.
     */
    @Override
    public void onRefresh() {
        if (!Objects.equals(mob, "2222222222")) {
            userRefresh = true;
            getUserData();
            getGames();
            getKsSatus();
            getWallet(mob, usessid);
            if (checkin != null) checkin.load(false);
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Registering in onScreen lets onChatPush reach this instance. Chat config and check-in are
     * reloaded on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) { startClock(); setLive(true); fallbackRefresh(); }
        onScreen = new WeakReference<>(this);
        if (!Objects.equals(mob, "2222222222")) loadChatConfig();
        if (checkin != null) checkin.load(false);
    }

    private void stopClock() { clockOn = false; clock.removeCallbacks(clockTick); }

    /**
     * clockOn makes repeated starts harmless. The first pass paints the chips at once, before the
     * first tick.
     */
    private void startClock() {
        if (clockOn) return;
        clockOn = true;
        refreshClock(false);
        clock.post(clockTick);
    }

    /**
     * Copies both lists and stable-sorts the new one so open rows come before shut ones, keeping
     * server order within each group. DiffUtil matches rows by id and compares contents by full
     * array equality. list is refilled before dispatchUpdatesTo, because the adapter reads it when
     * notified.
     */
    private void showRows(List<String[]> rows) {
        if (gamesAdapter == null) return;
        final List<String[]> old = new ArrayList<>(list);
        final List<String[]> neu = new ArrayList<>(rows);
        final long now = System.currentTimeMillis();
        Collections.sort(neu, (a, b) -> Boolean.compare(isShut(a, now), isShut(b, now)));
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return old.size(); }
            @Override public int getNewListSize() { return neu.size(); }
            @Override public boolean areItemsTheSame(int o, int n) {
                return Objects.equals(old.get(o)[0], neu.get(n)[0]);
            }
            @Override public boolean areContentsTheSame(int o, int n) {
                return java.util.Arrays.equals(old.get(o), neu.get(n));
            }
        });
        list.clear();
        list.addAll(neu);
        diff.dispatchUpdatesTo(new AdapterListUpdateCallback(gamesAdapter));
        gamesAdapter.notifyFlashes();
        refreshClock(true);
        paintQuickTiles();
    }

    /**
     * Counts above 99 show as "99+", e.g. 150 gives "99+". Zero or negative hides the badge and
     * stops the pulse.
     */
    private void showUnread(int n) {
        if (supportBadge == null) return;
        if (n <= 0) {
            stopBadgePulse();
            supportBadge.setVisibility(View.GONE);
        } else {
            supportBadge.setText(n > 99 ? "99+" : String.valueOf(n));
            supportBadge.setVisibility(View.VISIBLE);
            startBadgePulse();
        }
    }

    /**
     * The badgePulse check keeps one pulse running at most. Each animator repeats forever in
     * reverse, 650 ms per leg.
     */
    private void startBadgePulse() {
        if (supportBadge == null || badgePulse != null) return;
        android.animation.ObjectAnimator a = android.animation.ObjectAnimator.ofFloat(supportBadge, View.ALPHA, 1f, 0.35f);
        android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(supportBadge, View.SCALE_X, 1f, 1.18f);
        android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(supportBadge, View.SCALE_Y, 1f, 1.18f);
        for (android.animation.ValueAnimator v : new android.animation.ValueAnimator[]{a, sx, sy}) {
            v.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            v.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        }
        badgePulse = new AnimatorSet();
        badgePulse.playTogether(a, sx, sy);
        badgePulse.setDuration(650);
        badgePulse.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        badgePulse.start();
    }

    /**
     * Cancelling leaves the badge partway through a frame, so alpha and scale are reset to 1.
     */
    private void stopBadgePulse() {
        if (badgePulse != null) { badgePulse.cancel(); badgePulse = null; }
        if (supportBadge != null) { supportBadge.setAlpha(1f); supportBadge.setScaleX(1f); supportBadge.setScaleY(1f); }
    }

}
