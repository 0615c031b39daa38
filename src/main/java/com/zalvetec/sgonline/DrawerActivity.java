/*
 * Runs the signed-in shell: a bottom bar of four tab fragments, a navigation drawer, drill-in
 * screen fragments, and several activities launched from either. Most navigation (bar, drawer,
 * header buttons, deep-link "open" extras) goes through allowed(), which combines PermissionsCache
 * keys with a fixed block list for the demo account, and then through showTab or showScreen. Tabs
 * are shown and hidden in place, while screens are pushed onto the back stack over whatever is
 * visible. After each change, updateChrome and updateBackEnabled rebuild the toolbar, bar
 * selection, drawer lock and back handling from topScreenId and currentTab. Wallet, permission,
 * notice, profile-name and share-text requests run asynchronously through Retrofit callbacks.
 */
package com.zalvetec.sgonline;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvetec.sgonline.api.files.AuthToken;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Festival;
import com.zalvetec.sgonline.api.response.KgGames;
import com.zalvetec.sgonline.api.response.MyPermissions;
import com.zalvetec.sgonline.api.response.Notice;
import com.zalvetec.sgonline.api.response.Profile;
import com.zalvetec.sgonline.api.response.UserLogin;
import com.zalvetec.sgonline.api.response.Withdraw;
import com.zalvetec.sgonline.fragments.AboutUsFragment;
import com.zalvetec.sgonline.fragments.AddMoneyFragment;
import com.zalvetec.sgonline.fragments.BankFragment;
import com.zalvetec.sgonline.fragments.BidHistoryFragment;
import com.zalvetec.sgonline.fragments.GamesFragment;
import com.zalvetec.sgonline.fragments.MarketChartsFragment;
import com.zalvetec.sgonline.fragments.MyBetsFragment;
import com.zalvetec.sgonline.fragments.NoticeFragment;
import com.zalvetec.sgonline.fragments.ProfileFragment;
import com.zalvetec.sgonline.fragments.RateFragment;
import com.zalvetec.sgonline.fragments.TransactionsFragment;
import com.zalvetec.sgonline.fragments.WalletFragment;
import com.zalvetec.sgonline.fragments.WinnersFragment;
import com.zalvetec.sgonline.fragments.WithdrawMoneyFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The post-login shell: bottom-bar tabs, a navigation drawer and drill-in screens.
 *
 * ── Back navigation ──
 * Back closes the drawer first, then pops the drill-in screen on top, then returns to the home tab,
 * and from the home tab leaves the app.
 *
 * ── Screens and tabs are different fragment kinds ──
 *  - Tabs     ({@link #tabTag}): added once and only hidden or shown afterwards, kept OUT of the back stack.
 *  - Screens  ({@link #SCREEN_ENTRY}): added over the visible content and pushed to the back stack.
 */
public class DrawerActivity extends ShreeActivity {

    private static final String TAG = "DrawerActivity";
    /** The selected tab, so a recreation keeps you where you were. */
    private static final String STATE_TAB = "shell.tab";

    /**
     * Prefix of a tab fragment's tag; tabTag appends the bar item id to it. Tabs never enter the
     * back stack, so this tag is only used with findFragmentByTag.
     */
    private static final String TAB_TAG = "tab:";
    /**
     * Prefix of both the fragment tag and the back-stack entry name of a drill-in screen, followed
     * by its nav id. topScreenId parses the id back out of the top entry name, and onBackStack and
     * visibleContent rebuild the same string, so the tag and the entry name must stay identical.
     */
    private static final String SCREEN_ENTRY = "screen:";

    /** Bottom-bar item ids that are tabs. */
    private static final int[] TABS = {
            MainNav.WALLET, MainNav.MY_BETS, MainNav.HOME, MainNav.CHARTS,
    };

    /** Where "home" falls back to when the Games tab is not allowed. */
    private static final int[] TAB_FALLBACK = {
            MainNav.HOME, MainNav.MY_BETS, MainNav.CHARTS, MainNav.WALLET,
    };

    /** Everything a demo account may not open. */
    private static final int[] RESTRICTED_HIDDEN = {
            R.id.nav_about, R.id.nav_games, R.id.nav_rate, R.id.nav_history, R.id.nav_winners,
            R.id.nav_transaction, R.id.nav_addpoints, R.id.nav_bank, R.id.nav_withdrawpoints,
            R.id.nav_enotice, R.id.nav_share, R.id.nav_passbook, R.id.nav_referral, R.id.nav_checkin,
            R.id.nav_charts, MainNav.WALLET, R.id.nav_history_all,
    };

    /**
     * The nav entries and the permission key that decides each one ({@link PermissionsCache}).
     * Ids not listed here are always allowed.
     */
    private static final int[] NAV_IDS = {
            R.id.nav_games, R.id.nav_profile, R.id.nav_history, R.id.nav_winners, R.id.nav_transaction,
            R.id.nav_addpoints, R.id.nav_bank, R.id.nav_withdrawpoints, R.id.nav_enotice,
            R.id.nav_rate, R.id.nav_share, R.id.nav_about, R.id.nav_notif, R.id.nav_passbook,
            R.id.nav_referral, R.id.nav_charts, R.id.nav_idea, R.id.nav_checkin, R.id.nav_history_all,
    };
    /**
     * Parallel to NAV_IDS by index: navAllowedCached finds an id's position in NAV_IDS and reads
     * the key at that position. Both arrays must therefore keep the same length and order. Where a
     * key repeats, the ids sharing it are allowed or hidden together.
     */
    private static final String[] NAV_KEYS = {
            "games", "profile", "history", "winners", "transaction",
            "addpoints", "bank", "withdrawpoints", "enotice",
            "rate", "share", "about", "notif", "passbook",
            "referral", "rate", "idea", "checkin", "history",
    };

    /** Maps a deep-link key to a nav id; -1 when the key is unknown or the entry is not allowed. */
    private int navIdFor(String key) {
        // Null and empty keys are treated like unknown ones.
        if (key == null || key.isEmpty()) return -1;
        int id;
        // Several keys resolve to one id, e.g. "bidhistory", "mywin" and "history" all give
        // nav_history. "wallet" gives a tab id, which displaySelectedScreen shows as a tab instead
        // of pushing a screen.
        if ("games".equals(key)) id = R.id.nav_games;
        else if ("wallet".equals(key)) id = MainNav.WALLET;
        else if ("profile".equals(key)) id = R.id.nav_profile;
        else if ("addmoney".equals(key)) id = R.id.nav_addpoints;
        else if ("withdraw".equals(key)) id = R.id.nav_withdrawpoints;
        else if ("passbook".equals(key)) id = R.id.nav_passbook;
        else if ("bidhistory".equals(key)) id = R.id.nav_history;
        else if ("mywin".equals(key)) id = R.id.nav_history;
        else if ("winning".equals(key)) id = R.id.nav_winners;
        else if ("statement".equals(key)) id = R.id.nav_transaction;
        else if ("bank".equals(key)) id = R.id.nav_bank;
        else if ("rate".equals(key)) id = R.id.nav_rate;
        else if ("notice".equals(key)) id = R.id.nav_enotice;
        else if ("history".equals(key)) id = R.id.nav_history;
        else if ("transaction".equals(key)) id = R.id.nav_transaction;
        else if ("addpoints".equals(key)) id = R.id.nav_addpoints;
        else if ("charts".equals(key)) id = R.id.nav_charts;
        else return -1;
        // A known key still yields -1 when allowed() refuses the id, e.g. "bank" on the demo
        // account. Callers therefore treat unknown and forbidden keys the same way.
        return allowed(id) ? id : -1;
    }

    // ── Chrome ──
    private DrawerLayout drawer;
    private NavigationView navView;
    private BottomNavigationView bottomNav;
    private Toolbar toolbar;
    /**
     * Container that holds every tab and screen fragment; applyShellInsets pads it.
     */
    private View frame;
    /** The bar's own surface; it carries the navigation-bar inset. */
    private View bottomHost;

    /**
     * Created disabled in setupBack. updateBackEnabled switches it on only while back has
     * somewhere to go inside the app; otherwise the dispatcher's default handling runs.
     */
    private OnBackPressedCallback backCallback;

    /** The tab whose fragment is visible; restored after recreation. */
    private int currentTab = MainNav.HOME;

    /** Set while we select a tab in code, so the selection listener doesn't re-show it. */
    private boolean syncingSelection = false;

    /** Repaints the header balance from wallet events and re-asks the server for the current one. */
    final WalletBus.Listener walletListener = event -> {
        // An event can still arrive after the activity has started finishing, so view work is
        // skipped then.
        if (isFinishing() || isDestroyed()) return;
        // An empty balance means the event carries no figure. The header keeps its text, and only
        // the server refresh below updates it.
        if (!event.balance.isEmpty() && this.textViewWallet != null) {
            this.textViewWallet.setText(GamesFragment.rupees(event.balance));
        }
        // Asks the server again; its reply overwrites the header, the cached "wallet" preference
        // and the wallet tab.
        refreshWallet();
    };

    /**
     * Private preferences file opened in onCreate. It holds the session values umob and usessid,
     * the cached wallet, wapp, last_notice_id and the cached market list read by openMarketChart.
     */
    SharedPreferences settings;

    TextView textViewNotif, textViewWallet;
    /**
     * mob is the signed-in mobile number read in onCreate. msg is the share text filled by
     * loadShareText and sent by the share entry; it stays empty until that fetch succeeds with a
     * "true" status.
     */
    String mob = "", msg = "";
    /** The floating home button in the middle of the bottom bar. */
    private View homeFab;

    /**
     * Provides the toolbar and drawer-header colours applied in applyColor.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the window is already edge-to-edge when the layout first
        // receives insets.
        enableEdgeToEdge();
        setContentView(R.layout.activity_drawer);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Whether the toolbar's navigation button opens the drawer or acts as back is decided on
        // each click in onNavigationClick.
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        // Remote config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config is fetched from the server at most once per hour; within that window
        // fetchAndActivate reuses the cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        Map<String, Object> defaults = new HashMap<>();
        // These defaults apply until a fetch activates server values, so applyColor has a colour
        // string even if no fetch has ever succeeded.
        defaults.put("toolbar_color", "#FF6200EE");
        defaults.put("nav_header_color", "#FF6200EE");
        mFirebaseRemoteConfig.setDefaultsAsync(defaults);

        // Deferred until the main thread first goes idle, so layout and the first draw are not
        // held up. fetchColorIfAlive returns false, so the handler runs once.
        Looper.myQueue().addIdleHandler(() -> fetchColorIfAlive());

        // The same preferences file is read by refreshWallet, fetchPermissions, openSupport and
        // the other server calls below.
        settings = getApplicationContext().getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        mob = settings.getString("umob", "");
        // Pop-ups are fetched only on a fresh start, not on recreation.
        if (savedInstanceState == null) {
            // The loader passes its festival to showBannerFor, which shows the banner first and
            // the festival popup after it.
            FestivalPopup.load(this, this::showBannerFor);
        }
        textViewNotif = findViewById(R.id.notif);

        textViewWallet = findViewById(R.id.all_wallet);
        // Paints the last known balance at once, so the header is not blank while refreshWallet,
        // started from onResume, is in flight.
        String cachedWallet = settings.getString("wallet", "");
        if (!cachedWallet.isEmpty() && textViewWallet != null)
            textViewWallet.setText(GamesFragment.rupees(cachedWallet));
        View walletPill = findViewById(R.id.wallet_pill);
        if (walletPill != null) walletPill.setOnClickListener(this::onWalletClick);
        textViewNotif.setOnClickListener(v -> onNoticeHeaderClick(v));

        // Must come before the setup calls below, because they read cached permissions to decide
        // which bar and drawer items show.
        PermissionsCache.init(this);
        setupBottomBar();
        setupDrawer();
        setupInsets();
        setupBack();
        applyWalletVisibility();

        // After recreation the FragmentManager has already restored the tab fragments and any back
        // stack, so only the selection, the home button and the chrome are repainted. Calling
        // showTab here would pop the restored screens. A saved value that is not a tab id falls
        // back to HOME.
        if (savedInstanceState != null) {
            currentTab = isTab(savedInstanceState.getInt(STATE_TAB, MainNav.HOME))
                    ? savedInstanceState.getInt(STATE_TAB, MainNav.HOME) : MainNav.HOME;
            syncSelection(currentTab);
            paintHomeFab(currentTab);
            updateChrome();
            updateBackEnabled();
        } else {
            // On a fresh start, the first allowed tab is created before routing, so a deep link's
            // screen is pushed on top of it.
            showTab(homeTab());
            // A notification tapped while the app was cold is on the launch intent.
            routeIntent(getIntent());
            // Runs only on a fresh start, so a rotation does not bring the notice popup back.
            checkNewNotice();
        }
        // Runs on both paths. On success, applyNavPermissions may move away from a tab or screen
        // that is no longer allowed.
        fetchPermissions();

        // The share text is only needed when the share entry is tapped, so its fetch waits for
        // idle.
        Looper.myQueue().addIdleHandler(() -> loadShareIfAlive());
    }

    /** Draws behind the system bars with light status-bar content. */
    private void enableEdgeToEdge() {
        // Clears the legacy translucent flags, which would otherwise conflict with the transparent
        // system bars that EdgeToEdge sets next.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // dark() gives light status-bar icons over the transparent bar; auto() lets the navigation
        // bar's contrast follow the system theme.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The logo size and the profile button depend on screenWidthDp, so the chrome is rebuilt
        // when a configuration change arrives without recreation.
        updateChrome();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it instead of the launch intent.
        setIntent(intent);
        String open = intent == null ? null : intent.getStringExtra("open");
        // A routed link opens its target on top of the current state, without first going home.
        if (open != null && !open.isEmpty()) {
            routeIntent(intent);
            return;
        }
        // Without an "open" extra, a new launch means go home: screens are popped, the first
        // allowed tab shows, and the games tab reloads if it has been created.
        showTab(homeTab());
        Fragment gamesTab = getSupportFragmentManager().findFragmentByTag(tabTag(MainNav.HOME));
        if (gamesTab instanceof GamesFragment) ((GamesFragment) gamesTab).reload();
    }

    @Override
    public void onPause() {
        // Unregistered while paused so wallet events do not cause view updates or requests in the
        // background. onResume registers again and refetches to cover events that were missed.
        WalletBus.unregister(walletListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        WalletBus.register(walletListener);
        refreshWallet();
    }

    /** First fetch of the share text, run once the main thread is idle. */
    boolean loadShareIfAlive() {
        // Returning false removes the idle handler, so this runs once per onCreate.
        if (isFinishing() || isDestroyed()) return false;
        loadShareText(0);
        return false;
    }

    private void loadShareText(int attempt) {
        // attempt is 0 on the first call and is carried through retryShare and loadShareAgain,
        // which limits the number of retries.
        UrlFile.getInstance().getMyApi().getShare().enqueue(new Callback<Withdraw>() {
           @Override
           public void onResponse(Call<Withdraw> call, Response<Withdraw> response) {
               if (isFinishing() || isDestroyed()) return;
               // Any status other than 200 counts as a miss and is retried.
               if (response.code() != 200) {
                   retryShare(attempt);
                   return;
               }
               Withdraw body = response.body();
               if (body != null) {
                   String reply = body.getStatus();
                   // Only a "true" status stores the text; each single quote in the message
                   // becomes a line break, e.g. "Join now'Code 5" becomes two lines. A "false"
                   // status shows the server's message and is not retried.
                   if (Objects.equals(reply, "true")){
                       msg = body.getMessage().replaceAll("'", "\n");
                    } else if (Objects.equals(reply, "false")){
                       Toast.makeText(getApplicationContext(), body.getMessage(), Toast.LENGTH_SHORT).show();
                   }
               }
           }

            @Override
            public void onFailure(Call<Withdraw> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Only the first failure shows an error, so the retries that follow stay silent.
                if (attempt == 0) ApiError.show(DrawerActivity.this, t);
                retryShare(attempt);
            }
      });
    }

    /** Re-asks for the share text after a miss, up to three times, waiting longer each time. */
    private void retryShare(int attempt) {
        // Attempts 0, 1 and 2 schedule another request after 2, 4 and 6 seconds, and attempt 3
        // ends the chain, so at most four requests are made.
        if (attempt >= 3) return;
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> loadShareAgain(attempt), (attempt + 1) * 2000L);
    }

    private void loadShareAgain(int attempt) {
        // The activity may have finished during the delay; in that case the chain simply stops.
        if (!isFinishing() && !isDestroyed()) {
            loadShareText(attempt + 1);
        }
    }

    //--------------------------------------------------------------------------
    //  Shell plumbing
    //--------------------------------------------------------------------------

    private boolean drawerOpen() {
        // False when the layout has no drawer.
        return drawer != null && drawer.isDrawerOpen(GravityCompat.START);
    }

    /** Opens the drawer on a tab; on a drill-in screen the toolbar button goes back. */
    void onNavigationClick(View v) {
        // On a screen, or when there is no drawer, the button dispatches back, so it follows the
        // same order as the system back: close the drawer, then pop.
        if (topScreenId() != 0 || drawer == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        Haptics.tick(v);
        drawer.openDrawer(GravityCompat.START);
    }

    private void onHeaderClick(View header) {
        // The header acts as a shortcut to the Profile screen, which displaySelectedScreen gates
        // like any other entry.
        drawer.closeDrawers();
        displaySelectedScreen(MainNav.PROFILE);
    }

    private void applyDrawerVisibility() {
        if (navView == null) return;
        applyDrawerVisibility(navView.getMenu());

        // The wallet row in the drawer header is not a menu item.
        View headerView = navView.getHeaderView(0);
        // The drawer wallet row is shown only while the "wallet" permission key allows it.
        View walletRow = headerView == null ? null : headerView.findViewById(R.id.nav_wallet_row);
        if (walletRow != null)
            walletRow.setVisibility(PermissionsCache.navAllowed("wallet")
                    ? View.VISIBLE : View.GONE);
    }

    private void applyDrawerVisibility(Menu menu) {
        // Walks the menu recursively: submenu items are descended into and left visible
        // themselves, and only their leaf items are shown or hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                applyDrawerVisibility(item.getSubMenu());
                continue;
            }
            int id = item.getItemId();
            if (id == R.id.nav_share) continue;     // share keeps its visibility
            // Support has no nav permission id. It follows the "whatsapp" key and is hidden on the
            // demo account, the same way as the bar's support item in applyTabVisibility.
            if (id == MainNav.SUPPORT) {
                item.setVisible(!isDemoAccount() && PermissionsCache.navAllowed("whatsapp"));
                continue;
            }
            item.setVisible(allowed(id));
        }
    }

    /**
     * Any id other than charts, wallet and my bets, including HOME, gets the games fragment.
     * showTab reaches this only with ids that passed isTab.
     */
    private Fragment newTab(int id) {
        if (id == MainNav.CHARTS) return new MarketChartsFragment();
        if (id == MainNav.WALLET) return new WalletFragment();
        if (id == MainNav.MY_BETS) return new MyBetsFragment();
        return new GamesFragment();
    }

    /** Whether this account may open the given nav id. */
    public boolean allowed(int id) {
        // The demo check runs first, so a listed id is refused whatever the cached permissions
        // say.
        if (isDemoAccount()) {
            for (int restricted : RESTRICTED_HIDDEN) if (restricted == id) return false;
        }
        // Profile is open to any account the demo check above did not refuse, and it skips the
        // permission table.
        if (id == MainNav.PROFILE) return true;

        // The wallet tab is allowed if any of its sub-views may open.
        if (id == MainNav.WALLET) {
            // One allowed sub-entry is enough, e.g. a user with only "bank" allowed still gets the
            // wallet tab. With all five denied, the tab is hidden and refused.
            return navAllowedCached(R.id.nav_addpoints) || navAllowedCached(R.id.nav_withdrawpoints)
                    || navAllowedCached(R.id.nav_passbook) || navAllowedCached(R.id.nav_transaction)
                    || navAllowedCached(R.id.nav_bank);
        }
        return navAllowedCached(id);
    }

    /** Synchronous read so allowed() stays a plain boolean for its existing call sites. */
    private boolean navAllowedCached(int id) {
        // Linear scan of NAV_IDS. Ids that are absent from the table, such as logout, language or
        // security, fall through to true.
        for (int i = 0; i < NAV_IDS.length; i++) {
            if (NAV_IDS[i] == id) return PermissionsCache.navAllowed(NAV_KEYS[i]);
        }
        return true;
    }

    private boolean isDemoAccount() {
        // The demo account is recognised only by comparing the stored mobile number with one fixed
        // value. It drives RESTRICTED_HIDDEN and hides support, notices, the notice popup and the
        // profile button.
        return Objects.equals(mob, "2222222222");
    }

    /** The first allowed tab in {@link #TAB_FALLBACK} order. */
    private int homeTab() {
        // Games (HOME) is preferred. E.g. if HOME is denied and MY_BETS allowed, MY_BETS becomes
        // home. If no tab is allowed, HOME is returned anyway.
        for (int tab : TAB_FALLBACK) {
            if (allowed(tab)) return tab;
        }
        return MainNav.HOME;
    }

    private static String tabTag(int id) {
        // For example, the wallet tab's tag is "tab:" followed by the numeric value of
        // MainNav.WALLET.
        return TAB_TAG + id;
    }

    //--------------------------------------------------------------------------
    //  Screen routing
    //--------------------------------------------------------------------------

    /** One screen per id; null when the id is not a fragment screen. */
    private static Fragment newScreen(int id) {
        // Returns a new instance on each call. Ids that are handled as activities or actions
        // return null, which tells displaySelectedScreen to try those branches.
        if (id == R.id.nav_addpoints) return new AddMoneyFragment();
        if (id == R.id.nav_withdrawpoints) return new WithdrawMoneyFragment();
        if (id == R.id.nav_bank) return new BankFragment();
        if (id == R.id.nav_transaction) return new TransactionsFragment();
        if (id == R.id.nav_winners) return new WinnersFragment();
        if (id == R.id.nav_rate) return new RateFragment();
        if (id == R.id.nav_enotice) return new NoticeFragment();
        if (id == R.id.nav_about) return new AboutUsFragment();
        if (id == R.id.nav_history_all) return new BidHistoryFragment();
        if (id == R.id.nav_profile) return new ProfileFragment();
        return null;
    }

    public void displaySelectedScreen(int id) {
        // Refused ids do nothing and show no message.
        if (!allowed(id)) return;
        // Tabs are checked first, so wallet, my bets, charts and home clear the stack and switch
        // tab instead of being stacked as screens.
        if (isTab(id)) {
            showTab(id);
            return;
        }
        Fragment screen = newScreen(id);
        if (screen != null) {
            showScreen(id, screen);
            return;
        }
        // The remaining ids start an activity or run an action; an id that matches none of these
        // branches is ignored.
        if (id == R.id.nav_notif) {
            startActivity(new Intent(this, NotificationSettingsActivity.class));
        } else if (id == R.id.nav_passbook) {
            startActivity(new Intent(this, PassbookActivity.class));
        } else if (id == R.id.nav_referral) {
            startActivity(new Intent(this, ReferralActivity.class));
        } else if (id == R.id.nav_checkin) {
            startActivity(new Intent(this, CheckinActivity.class));
        } else if (id == R.id.nav_idea) {
            startActivity(new Intent(this, IdeaActivity.class));
        } else if (id == R.id.nav_security) {
            startActivity(new Intent(this, SecurityActivity.class));
        } else if (id == R.id.nav_support) {
            openSupport();
        } else if (id == R.id.nav_language) {
            showLanguagePicker();
        } else if (id == R.id.nav_check_update) {
            UpdateCheck.run(this);
        } else if (id == R.id.nav_logOut) {
            logout();
        } else if (id == R.id.nav_share) {
            // Shares whatever msg holds at the time of the tap, which is empty if the share-text
            // fetch has not succeeded. A failure to start the chooser is logged instead of
            // crashing.
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(share, "choose one"));
            } catch (Exception e) {
                Log.w(TAG, "share", e);
            }
        }
    }

    /** Pushes a drill-in screen over the visible content. */
    private void showScreen(int id, Fragment screen) {
        FragmentManager fm = getSupportFragmentManager();
        // Nothing happens once state is saved, because a commit after onSaveInstanceState throws.
        // Nothing happens either when the same screen is already on top, so a double tap does not
        // stack two copies.
        if (fm.isStateSaved() || topScreenId() == id) return;
        // The covered fragment is hidden, not removed, so a pop shows it again with its view and
        // state intact.
        Fragment current = visibleContent();
        // The four animations are, in order, enter, exit, pop-enter and pop-exit.
        FragmentTransaction tx = fm.beginTransaction().setReorderingAllowed(true)
                .setCustomAnimations(R.anim.shell_screen_in, R.anim.shell_fade_out,
                        R.anim.shell_fade_in, R.anim.shell_screen_out);
        if (current != null) tx.hide(current);
        // The tag and the back-stack name use the same string, so topScreenId and visibleContent
        // can find the screen from the entry name alone.
        tx.add(R.id.frame, screen, SCREEN_ENTRY + id);
        tx.addToBackStack(SCREEN_ENTRY + id);
        tx.commit();
        // Runs the commit right away, so topScreenId already reports the new screen when the
        // chrome is repainted next.
        fm.executePendingTransactions();
        updateChrome();
        updateBackEnabled();
    }

    /** The id of the screen on top of the back stack, or 0 when a tab is showing. */
    private int topScreenId() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) return 0;
        String name = fm.getBackStackEntryAt(count - 1).getName();
        // Entries without the screen prefix, or whose suffix is not an integer, count as no
        // screen, e.g. "screen:abc" gives 0.
        if (name != null && name.startsWith(SCREEN_ENTRY)) {
            try {
                return Integer.parseInt(name.substring(SCREEN_ENTRY.length()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The fragment the customer is looking at: the screen on top, otherwise the selected tab. */
    private Fragment visibleContent() {
        FragmentManager fm = getSupportFragmentManager();
        int top = topScreenId();
        // The top screen, looked up by the tag it was added with.
        if (top != 0) return fm.findFragmentByTag(SCREEN_ENTRY + top);
        // Null if the current tab's fragment has not been created yet.
        return fm.findFragmentByTag(tabTag(currentTab));
    }

    /** Handles the "open" extra of a notification or deep link. */
    private void routeIntent(Intent intent) {
        String open = intent == null ? null : intent.getStringExtra("open");
        if (open == null || open.isEmpty()) return;
        // These two values skip navIdFor and its permission check; openSupport still refuses the
        // demo account.
        if ("chat".equals(open)) {
            startActivity(new Intent(this, SupportChatActivity.class));
            return;
        }
        if ("support".equals(open)) {
            openSupport();
            return;
        }
        int navId = navIdFor(open);
        // A "mywin" link asks MyBetsFragment to reveal a win. The request is made only when the
        // route is allowed, and before displaySelectedScreen runs.
        if ("mywin".equals(open) && navId != -1) MyBetsFragment.requestWinReveal();
        String market = intent.getStringExtra("market");
        // For a charts link that names a market, the name chooses the charts tab: a name
        // containing "starline" selects tab 1, one containing "jackpot" selects tab 2. Any other
        // name, e.g. "Morning", opens the charts screen and then that market's own chart.
        if ("charts".equals(open) && navId != -1 && market != null && !market.trim().isEmpty()) {
            // Locale.ROOT keeps case folding the same on every device language.
            String lower = market.toLowerCase(Locale.ROOT);
            if (lower.contains("starline")) MarketChartsFragment.requestTab(1);
            else if (lower.contains("jackpot")) MarketChartsFragment.requestTab(2);
            displaySelectedScreen(navId);
            // The charts destination is shown first, so the chart activity opens on top of it and
            // back returns there.
            if (!lower.contains("starline") && !lower.contains("jackpot")) openMarketChart(market.trim());
        } else if (navId != -1) {
            displaySelectedScreen(navId);
        }
    }

    /** Opens the chart of the cached market whose name matches {@code title}. */
    private void openMarketChart(String title) {
        try {
            // Reads the market list cached under "cache_kg_games_v1". Nothing happens if no list
            // has been cached yet.
            String raw = settings.getString("cache_kg_games_v1", "");
            if (raw.isEmpty()) return;
            KgGames[] rows =
                    new Gson().fromJson(raw, TypeToken.get(KgGames[].class));
            if (rows == null) return;
            for (KgGames row : rows) {
                // Rows without an id or name are skipped, as are markets the permission cache
                // refuses. The stored name is trimmed and compared without regard to case, and the
                // first match opens.
                if (row == null || row.getId() == null || row.getGmnm() == null) continue;
                if (!PermissionsCache.marketAllowed(row.getId())) continue;
                if (!row.getGmnm().trim().equalsIgnoreCase(title)) continue;
                Intent i = new Intent(this, ChartActivity.class);
                i.putExtra("chart_oid", row.getId());
                i.putExtra("chart_name", row.displayName());
                i.putExtra("chart_mode", "kg");
                startActivity(i);
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "market chart link", e);
        }
    }

    public void logout() {
        // Clears the auth token, opens login and finishes this activity together with those below
        // it in the task, so back cannot return to the signed-in shell.
        AuthToken.clear(getApplicationContext());
        startActivity(new Intent(getApplicationContext(), Login.class));
        finishAffinity();
    }

    /** Fills the drawer header name from the profile. */
    private void loadDrawerName(TextView nameView) {
        // Needs both the mobile number and the session id; without them, the header keeps the text
        // from its layout.
        String sessId = settings.getString("usessid", "");
        if (nameView == null || mob == null || mob.isEmpty() || sessId.isEmpty()) return;
        UrlFile.getInstance().getMyApi().sendProfile(mob, sessId).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call,
                                   Response<Profile> response) {
                // Failed responses and blank names leave the header name unchanged.
                Profile p = response.body();
                if (p != null && p.getName() != null && !p.getName().trim().isEmpty()) {
                    nameView.setText(p.getName().trim());
                }
            }
            @Override
            public void onFailure(Call<Profile> call, Throwable t) { }
        });
    }

    /**
     * Goes around displaySelectedScreen so it can attach the prefill argument, so it repeats the
     * permission check itself.
     */
    public void openAddMoney(String prefill) {
        if (!allowed(R.id.nav_addpoints)) return;
        Fragment f = newScreen(R.id.nav_addpoints);
        // A null prefill opens the screen without arguments.
        if (prefill != null) {
            Bundle args = new Bundle();
            args.putString("prefill_amount", prefill);
            f.setArguments(args);
        }
        showScreen(R.id.nav_addpoints, f);
    }

    boolean fetchColorIfAlive() {
        if (!isFinishing() && !isDestroyed()) {
            fetchAndApplyColor();
        }
        return false; // run once, remove the idle handler
    }

    private void fetchAndApplyColor() {
        // The listener is tied to this activity, so it is dropped if the activity stops first.
        // Colours are applied whether or not the fetch succeeded, using activated values or the
        // defaults.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "Config params updated: " + task.getResult());
            }
            applyColor();
        });
    }

    private void applyColor() {
        // Reads both colours from remote config and parses them with Color.parseColor.
        toolbar.setBackgroundColor(Color.parseColor(mFirebaseRemoteConfig.getString("toolbar_color")));
        navView.getHeaderView(0).setBackgroundColor(Color.parseColor(mFirebaseRemoteConfig.getString("nav_header_color")));
    }

    /** Shows the newest notice once, unless it was already seen. */
    private void checkNewNotice() {
        // The demo account never receives the notice popup.
        if (isDemoAccount()) return;
        UrlFile.getInstance().getMyApi().getNotices().enqueue(new Callback<List<Notice>>() {
            @Override
            public void onResponse(Call<List<Notice>> call, Response<List<Notice>> response) {
                if (isFinishing() || isDestroyed()) return;
                List<Notice> notices = response.body();
                // An empty or missing list shows nothing.
                if (notices == null || notices.isEmpty()) return;
                // The newest notice has the highest numeric id.
                Notice newest = null;
                // Ids are numeric strings; ids that fail to parse are skipped. For example, ids
                // "7", "12" and "9" pick "12".
                long newestId = Long.MIN_VALUE;
                for (Notice notice : notices) {
                    try {
                        long id = Long.parseLong(notice.getId());
                        if (id > newestId) {
                            newest = notice;
                            newestId = id;
                        }
                    } catch (Exception e) {
                    }
                }
                // If no id parsed, the last element of the list is taken as the newest.
                if (newest == null) newest = notices.get(notices.size() - 1);
                String lastSeen = settings.getString("last_notice_id", "");
                // The id is stored before the popup shows, so each new notice pops up once, even
                // if it is dismissed at once.
                if (!newest.getId().equals(lastSeen)) {
                    settings.edit().putString("last_notice_id", newest.getId()).apply();
                    showNoticePopup(newest);
                }
            }

            @Override
            public void onFailure(Call<List<Notice>> call, Throwable t) { }
        });
    }

    private void showNoticePopup(Notice notice) {
        if (isFinishing() || isDestroyed()) return;
        // Inflated without a parent, because the dialog supplies the container.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_notice, null, false);
        ((TextView) view.findViewById(R.id.tv_notice_msg)).setText(notice.getMsg());
        ((TextView) view.findViewById(R.id.tv_notice_date)).setText(notice.getDates() + "   " + notice.getTimes());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        view.findViewById(R.id.btn_notice_ok).setOnClickListener(v -> dialog.dismiss());
        // "View all" closes the popup and opens the notice board through the usual permission
        // gate.
        view.findViewById(R.id.btn_notice_all).setOnClickListener(v -> {
            dialog.dismiss();
            displaySelectedScreen(R.id.nav_enotice);
        });
        dialog.show();
    }

    private void fetchPermissions() {
        String sessId = settings.getString("usessid", "");
        // Without a mobile number and session id, no request is made and the cached permissions
        // stay as they are.
        if (mob == null || mob.isEmpty() || sessId == null || sessId.isEmpty()) return;
        UrlFile.getInstance().getMyApi().getMyPermissions(mob, sessId).enqueue(new Callback<MyPermissions>() {
            @Override
            public void onResponse(Call<MyPermissions> call, Response<MyPermissions> response) {
                MyPermissions permissions = response.body();
                // Only a body with a true status replaces the cache; failures and error replies
                // leave the earlier cached permissions in force.
                if (permissions != null && permissions.isStatus() && !isFinishing() && !isDestroyed()) {
                    PermissionsCache.set(DrawerActivity.this, permissions);
                    applyNavPermissions();
                }
            }

            @Override
            public void onFailure(Call<MyPermissions> call, Throwable t) { }
        });
    }

    /** Re-reads the wallet balance from the server and paints it in the header and the wallet tab. */
    private void refreshWallet() {
        if (isFinishing() || isDestroyed()) return;
        // Handles settings being null, in which case the empty session id makes the method return.
        String sessId = settings == null ? "" : settings.getString("usessid", "");
        if (mob == null || mob.isEmpty() || sessId.isEmpty()) return;
        UrlFile.getInstance().getMyApi().getWallets(mob, sessId).enqueue(new Callback<UserLogin>() {
            @Override
            public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                UserLogin login = response.body();
                // Only a "true" status that carries a wallet figure is applied.
                if (isFinishing() || isDestroyed() || login == null
                        || !"true".equals(login.getStatus()) || login.getWallet() == null) return;
                if (textViewWallet != null) textViewWallet.setText(GamesFragment.rupees(login.getWallet()));
                // Cached so the next onCreate can paint this figure before its own refresh
                // returns.
                settings.edit().putString("wallet", login.getWallet()).apply();
                // The wallet tab is updated only if it has been created.
                Fragment walletTab = getSupportFragmentManager().findFragmentByTag(tabTag(MainNav.WALLET));
                if (walletTab instanceof WalletFragment) ((WalletFragment) walletTab).showBalance(login.getWallet());
            }

            @Override
            public void onFailure(Call<UserLogin> call, Throwable t) { }
        });
    }

    void showFestival(Festival festival) {
        FestivalPopup.maybeShow(this, festival);
    }

    /** Shows the banner first; the festival popup follows it. */
    private void showBannerFor(Festival festival) {
        // Chains the popups: the banner shows first, and its completion callback shows the
        // festival popup.
        BannerPopup.maybeShow(this, () -> showFestival(festival));
    }

    void onWalletClick(View v) {
        // Goes through the permission gate, so the demo account gets no response from this tap.
        displaySelectedScreen(MainNav.WALLET);
    }

    void onNoticeHeaderClick(View v) {
        // Tapping the notice header does nothing on the demo account.
        if (!isDemoAccount())
            displaySelectedScreen(R.id.nav_enotice);
    }

    private void showLanguagePicker() {
        // tags and labels are parallel arrays; each label is the language's own name in its
        // script.
        String[] tags = {"en", "hi", "kn"};
        String[] labels = {"English", "\u0939\u093f\u0928\u094d\u0926\u0940", "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1"};
        // The current locale list, e.g. "hi", or "" when following the system. "" matches no tag,
        // so English stays checked.
        String current = AppCompatDelegate.getApplicationLocales().toLanguageTags();
        int checked = 0;
        for (int i = 0; i < tags.length; i++) {
            if (current.startsWith(tags[i])) checked = i;
        }
        new MaterialAlertDialogBuilder(this).setTitle(R.string.language)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> applyLanguage(tags, dialog, which))
                .setNegativeButton(R.string.cancel_btn, null).show();
    }

    private static void applyLanguage(String[] tags, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Setting the application locales makes AppCompat recreate the activity in the new
        // language, and the tab is restored from STATE_TAB.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags[which]));
    }

    /**
     * Titles for tabs and screens; any unmapped id falls back to the app name.
     */
    private String titleFor(int navId) {
        if (navId == MainNav.CHARTS) return getString(R.string.nav_market_charts);
        if (navId == MainNav.WALLET) return getString(R.string.wallet_title);
        if (navId == MainNav.MY_BETS) return getString(R.string.tab_my_bets);
        if (navId == MainNav.PROFILE) return getString(R.string.profile);
        if (navId == R.id.nav_addpoints) return getString(R.string.add_money_2);
        if (navId == R.id.nav_withdrawpoints) return getString(R.string.withdraw);
        if (navId == R.id.nav_bank) return getString(R.string.bank_details);
        if (navId == R.id.nav_transaction) return getString(R.string.stmt_title);
        if (navId == R.id.nav_winners) return getString(R.string.my_winning);
        if (navId == R.id.nav_rate) return getString(R.string.rate_chart);
        if (navId == R.id.nav_enotice) return getString(R.string.notice_board);
        if (navId == R.id.nav_about) return getString(R.string.how_to_play);
        if (navId == R.id.nav_history_all) return getString(R.string.bet_history_all);
        return getString(R.string.app_name);
    }

    /** True if the back stack already carries a screen named for {@code screenId}. */
    private boolean onBackStack(int screenId) {
        FragmentManager fm = getSupportFragmentManager();
        final String want = SCREEN_ENTRY + screenId;
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (want.equals(fm.getBackStackEntryAt(i).getName())) return true;
        }
        return false;
    }

    /** Title, toolbar icon, profile button, bar selection and drawer lock for what is showing now. */
    private void updateChrome() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;
        int top = topScreenId();
        // Only the home tab with no screen on top shows the branded logo; everything else shows a
        // text title for the top screen, or for the tab when no screen is open.
        if (top == 0 && currentTab == MainNav.HOME) {
            title_logo();
        } else {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            ab.setTitle(titleFor(top != 0 ? top : currentTab));
        }
        View profile = findViewById(R.id.profile_btn);
        // Screens narrower than 380dp also hide the profile button to save toolbar space.
        boolean narrow = getResources().getConfiguration().screenWidthDp < 380;
        if (profile != null) {
            profile.setVisibility(top == 0 && !isDemoAccount() && !narrow ? View.VISIBLE : View.GONE);
        }
        // On a screen, the navigation icon becomes a back arrow, matching onNavigationClick.
        if (top != 0) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
            toolbar.setNavigationContentDescription(R.string.back);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_menu_24);
            toolbar.setNavigationContentDescription(R.string.navigation_drawer_open);
        }
        // While Profile is anywhere on the stack, no bar item is lit, because Profile is not a
        // tab.
        paintBarSelection(!onBackStack(MainNav.PROFILE));
        if (navView != null) navView.setCheckedItem(top != 0 ? top : currentTab);
        if (drawer != null) {
            // On a screen, the drawer is locked closed, so an edge swipe cannot open it over a
            // drill-in.
            drawer.setDrawerLockMode(top != 0 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /** Lights the current tab, or nothing while Profile is open. */
    private void paintBarSelection(boolean selected) {
        if (bottomNav == null) return;
        Menu menu = bottomNav.getMenu();
        if (selected) {
            MenuItem item = menu.findItem(currentTab);
            if (item != null && !item.isChecked()) item.setChecked(true);
            paintHomeFab(currentTab);
            return;
        }
        // Group 0 is made non-exclusive so every item can be unchecked at once, then exclusive
        // again so normal taps check a single item.
        menu.setGroupCheckable(0, true, false);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setChecked(false);
        }
        menu.setGroupCheckable(0, true, true);
        // 0 matches no tab, so the home button is painted unlit.
        paintHomeFab(0);
    }

    /** Paints the floating home button for the given tab. */
    private void paintHomeFab(int tabId) {
        boolean onHome = tabId == MainNav.HOME;
        if (homeFab != null) {
            // The home button is lit only when the given tab is HOME.
            homeFab.setBackgroundResource(onHome ? R.drawable.bg_nav_wallet_fab_on : R.drawable.bg_nav_wallet_fab);
            homeFab.setSelected(onHome);
        }
    }

    private void applyWalletVisibility() {
        // The header balance follows the "wallet" key. If the layout has no pill, the text view
        // itself is shown or hidden.
        boolean show = PermissionsCache.navAllowed("wallet");
        View pill = findViewById(R.id.wallet_pill);
        if (pill != null) pill.setVisibility(show ? View.VISIBLE : View.GONE);
        else if (textViewWallet != null) textViewWallet.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void syncSelection(int tabId) {
        if (bottomNav == null || bottomNav.getSelectedItemId() == tabId) return;
        // The flag makes onTabSelected return early during this programmatic selection. finally
        // clears it even if the listener throws.
        syncingSelection = true;
        try { bottomNav.setSelectedItemId(tabId); }
        finally { syncingSelection = false; }
    }

    /** Clears any drill-in screens and shows the tab, creating it on first use. */
    private void showTab(int tabId) {
        // Ids that are not tabs, and calls made while finishing, are ignored.
        if (!isTab(tabId) || isFinishing()) return;
        FragmentManager fm = getSupportFragmentManager();
        // Once state is saved, a commit would throw, so the switch is dropped.
        if (fm.isStateSaved()) return;

        if (fm.getBackStackEntryCount() > 0) {
            // Pops every screen synchronously before the tab transaction; a null name with the
            // inclusive flag removes all entries.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction tx = fm.beginTransaction().setReorderingAllowed(true);
        Fragment target = fm.findFragmentByTag(tabTag(tabId));
        // Hides each other created, visible tab. Tabs are never removed, so each one keeps its
        // state between switches.
        for (int id : TABS) {
            Fragment f = fm.findFragmentByTag(tabTag(id));
            if (f != null && f != target && !f.isHidden()) tx.hide(f);
        }

        if (target == null) {
            target = newTab(tabId);
            tx.add(R.id.frame, target, tabTag(tabId));
        } else {
            tx.show(target);
        }
        // commitNow, because this transaction is not on the back stack and currentTab and the
        // chrome read its result right after.
        tx.commitNow();

        currentTab = tabId;
        // A bare dot is cleared once its tab has been shown.
        if (MainNav.badge(tabId) == MainNav.DOT) MainNav.setBadge(tabId, 0);
        syncSelection(tabId);
        paintHomeFab(tabId);
        updateChrome();
        updateBackEnabled();
    }

    private void applyTabVisibility() {
        if (bottomNav == null) return;
        Menu menu = bottomNav.getMenu();
        for (int id : TABS) {
            MenuItem item = menu.findItem(id);
            // Tabs that allowed() refuses disappear from the bar.
            if (item != null) item.setVisible(allowed(id));
        }
        MenuItem support = menu.findItem(MainNav.SUPPORT);
        // The bar's support item follows the same rule as the drawer's support entry.
        if (support != null) support.setVisible(!isDemoAccount() && PermissionsCache.navAllowed("whatsapp"));

        // With as many visible items before Home as after it, Home sits in the middle and the
        // floating button takes its place; otherwise the plain Home icon is shown.
        boolean homeVisible = false;
        int before = 0, after = 0;
        boolean seenHome = false;
        // Counts visible items on each side of Home. E.g. Wallet, MyBets, Home, Charts, Support
        // all visible gives 2 and 2, so the result is symmetric and the floating button covers a
        // blank Home icon. Hiding Wallet gives 1 and 2, and the plain icon returns.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            int itemId = it.getItemId();
            if (itemId == MainNav.HOME) {
                homeVisible = it.isVisible();
                seenHome = true;
            } else if (it.isVisible()) {
                if (seenHome) after++; else before++;
            }
        }
        boolean symmetric = homeVisible && before == after;
        MenuItem home = menu.findItem(MainNav.HOME);
        if (home != null) home.setIcon(symmetric ? R.drawable.ic_nav_blank : R.drawable.ic_nav_home);

        // The floating button shows only in the symmetric layout.
        if (homeFab != null) homeFab.setVisibility(symmetric ? View.VISIBLE : View.GONE);
        paintHomeFab(currentTab);
        // Drawer visibility is refreshed here too, so one call updates both the bar and the
        // drawer.
        applyDrawerVisibility();
    }

    //--------------------------------------------------------------------------
    //  Permissions
    //--------------------------------------------------------------------------
    private static boolean isTab(int id) {
        // Only the four ids in TABS count as tabs.
        for (int tab : TABS) if (tab == id) return true;
        return false;
    }

    /** Re-applies navigation permissions after they were fetched. */
    private void applyNavPermissions() {
        // Applied in order: header pill, bar, then drawer (through applyTabVisibility), then the
        // fragments that are already created.
        applyWalletVisibility();
        applyTabVisibility();
        FragmentManager fm = getSupportFragmentManager();
        Fragment gamesTab = fm.findFragmentByTag(tabTag(MainNav.HOME));
        if (gamesTab instanceof GamesFragment)
            ((GamesFragment) gamesTab).refreshPermissionVisibility();
        // Profile is a screen, so it is found by its screen tag; it is null unless Profile has
        // been opened.
        Fragment profile = fm.findFragmentByTag(SCREEN_ENTRY + MainNav.PROFILE);
        if (profile instanceof ProfileFragment)
            ((ProfileFragment) profile).refreshPermissions();
        Fragment walletTab = fm.findFragmentByTag(tabTag(MainNav.WALLET));
        if (walletTab instanceof WalletFragment)
            ((WalletFragment) walletTab).refreshPermissions();
        // A screen on top that is no longer allowed -> move to an allowed tab.
        int top = topScreenId();
        // E.g. permissions revoke bank while Bank is open: showTab pops it and returns to the
        // current tab if that is still allowed, otherwise to home.
        if (top != 0 && !allowed(top)) { showTab(allowed(currentTab) ? currentTab : homeTab()); return; }
        // The selected tab itself is no longer allowed -> same landing.
        if (!allowed(currentTab)) { showTab(homeTab()); return; }
        // Reached when nothing moved; homeTab may still have changed, which affects whether back
        // stays enabled.
        updateBackEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate and checked with isTab before use.
        outState.putInt(STATE_TAB, currentTab);
    }

    static WindowInsetsCompat applyBottomBarInsets(View host, WindowInsetsCompat insets) {
        // Returns the insets untouched. The navigation-bar padding goes on the bar's host in
        // applyShellInsets.
        return insets;
    }

    //--------------------------------------------------------------------------
    //  Bottom bar
    //--------------------------------------------------------------------------

    boolean onTabSelected(MenuItem item) {
        // Selections made by syncSelection return at once, so showTab is not entered a second
        // time.
        if (syncingSelection) return true;
        int id = item.getItemId();
        // Support opens chat or WhatsApp, and returning false keeps the current tab highlighted.
        if (id == MainNav.SUPPORT) {
            Haptics.tick(bottomNav);
            openSupport();
            return false;
        }
        // A refused tab is not selected and nothing changes.
        if (!allowed(id)) return false;
        Haptics.tick(bottomNav);
        showTab(id);
        return true;
    }

    /** Re-pressing the current tab while a screen is open returns to the tab. */
    void onTabReselected(MenuItem item) {
        // A reselect matters only while a screen is open; showTab then pops it. The support item
        // is left out.
        if (item.getItemId() != MainNav.SUPPORT && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Haptics.tick(bottomNav);
            showTab(item.getItemId());
        }
    }

    private void onHomeFabClick(View v) {
        int home = MainNav.HOME;
        if (!allowed(home)) return;
        // Setting the selected id fires onTabSelected, which switches the tab and gives the haptic
        // tick itself.
        if (bottomNav.getSelectedItemId() != home) {
            bottomNav.setSelectedItemId(home);
            return;
        }
        // With home already selected, the button acts like a reselect and pops any open screens.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Haptics.tick(bottomNav);
            showTab(home);
        }
    }

    void onProfileBtnClick(View v) {
        Haptics.tick(v);
        displaySelectedScreen(MainNav.PROFILE);
    }

    /** Opens the in-app support chat when enabled, otherwise WhatsApp. */
    public void openSupport() {
        // The demo account has no support channel.
        if (isDemoAccount()) return;
        // When chat is enabled, MainNav's greeting text is handed to the chat activity.
        if (MainNav.chatOn()) {
            startActivity(new Intent(this, SupportChatActivity.class)
                    .putExtra("greeting", MainNav.chatGreeting()));
            return;
        }
        String wapp = settings.getString("wapp", "");
        // The stored "wapp" number goes into a wa.me link with a URL-encoded greeting. If nothing
        // can handle the link, a toast shows.
        String url = "https://wa.me/" + wapp + "?text=%20Hi%20Mr%20Admin";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.support_chat_row, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the action bar back to a plain text title, replacing the logo view that title_logo
     * sets.
     */
    public void title_change(String newTitle) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        ab.setTitle(newTitle);
    }

    /** Shows the app name as a branded custom view in the action bar. */
    public void title_logo() {
        TextView logo = new TextView(this);
        logo.setText(R.string.app_name);
        logo.setTextColor(0xFFFFFFFF);
        // 19sp on screens narrower than 380dp, otherwise 22sp.
        logo.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getConfiguration().screenWidthDp < 380 ? 19 : 22);
        Typeface branded = ResourcesCompat.getFont(this, R.font.yatra_one);
        logo.setTypeface(branded);
        logo.setSingleLine(true);
        // Shrink to fit the available width, down to 13dp.
        logo.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            float screenDensity = getResources().getDisplayMetrics().density;
            float floor = 13f * screenDensity;
            CharSequence text = logo.getText();
            int textLength = text.length();
            // Shrinks by one dp per step while the text is wider than the content width and still
            // above 13dp. At density 3, the floor is 39px and each step removes 3px. The width
            // check skips the loop before the first layout.
            while (logo.getWidth() > 0 && logo.getTextSize() > floor
                    && logo.getPaint().measureText(text, 0, textLength)
                    > logo.getWidth() - logo.getPaddingLeft() - logo.getPaddingRight()) {
                logo.setTextSize(TypedValue.COMPLEX_UNIT_PX, logo.getTextSize() - screenDensity);
            }
        });

        ActionBar ab = getSupportActionBar();
        if (ab == null) return;
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The logo wraps its content and is centred vertically in the action bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        ab.setCustomView(logo, lp);
    }

    private void setupBottomBar() {
        bottomNav = findViewById(R.id.bottom_nav);
        homeFab = findViewById(R.id.nav_home_fab);
        MainNav.attach(bottomNav, findViewById(R.id.nav_home_badge));
        // The bar gets its insets unchanged from applyBottomBarInsets.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, DrawerActivity::applyBottomBarInsets);

        bottomNav.setOnItemSelectedListener(this::onTabSelected);
        bottomNav.setOnItemReselectedListener(item -> onTabReselected(item));
        homeFab.setOnClickListener(this::onHomeFabClick);

        View profile = findViewById(R.id.profile_btn);
        if (profile != null) profile.setOnClickListener(this::onProfileBtnClick);

        // Bar visibility and the home-button layout are computed from cached permissions here,
        // before any tab exists.
        applyTabVisibility();
        // Every push and pop refreshes the chrome and the back state.
        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshChromeAndBack);
    }

    //--------------------------------------------------------------------------
    //  Drawer
    //--------------------------------------------------------------------------

    private void setupDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);
        // Without a drawer or navigation view in the layout, no drawer behaviour is wired up.
        if (drawer == null || navView == null) return;

        navView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        View header = navView.getHeaderView(0);
        if (header != null) {
            TextView headerNumber = header.findViewById(R.id.nav_mobile);
            // The number is shown with a +91 prefix, or as an empty string when no number is
            // stored.
            if (headerNumber != null) headerNumber.setText((mob == null || mob.isEmpty()) ? "" : "+91 " + mob);
            header.setOnClickListener(this::onHeaderClick);
            loadDrawerName(header.findViewById(R.id.nav_name));
            // The marquee only scrolls once selected.
            View slogan = header.findViewById(R.id.nav_slogan);
            if (slogan != null) slogan.setSelected(true);

            // The authored top padding is the base; the status-bar inset is added on top of it.
            int padTop = header.getPaddingTop();
            // padTop is captured once, so repeated inset passes do not stack the status-bar height
            // on top of each other.
            ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> applyTopPadding(padTop, v, insets));
        }

        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Asks for insets again on open, so the header's top padding matches the current
                // status bar.
                if (header != null) ViewCompat.requestApplyInsets(header);
                // Copy the current header balance into the drawer's wallet chip.
                TextView headerWallet = header == null ? null : header.findViewById(R.id.nav_header_wallet);
                if (headerWallet != null && textViewWallet != null) {
                    CharSequence balance = textViewWallet.getText();
                    String s = balance == null ? "" : balance.toString().trim();
                    // An em dash stands in for an empty balance.
                    headerWallet.setText(s.isEmpty() ? "\u2014" : s);
                }
                // Back must close an open drawer first, so the enabled state is recomputed on open
                // and on close.
                updateBackEnabled();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                updateBackEnabled();
            }
        });

        applyDrawerVisibility();
    }

    private void setupInsets() {
        frame = findViewById(R.id.frame);
        bottomHost = findViewById(R.id.bottom_bar_host);

        View root = findViewById(R.id.shell_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, this::applyShellInsets);
        // Requests a first inset pass, so the bar and frame are padded before any system change
        // arrives.
        ViewCompat.requestApplyInsets(root);
    }

    /** Back order: drawer, then the screen on top, then the home tab, then out of the app. */
    private void setupBack() {
        // Starts disabled; updateBackEnabled turns it on when one of the branches below applies.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (drawerOpen()) {
                    drawer.closeDrawers();
                    return;
                }

                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    // popBackStack is asynchronous; the back-stack listener then repaints the
                    // chrome and recomputes the enabled state.
                    fm.popBackStack();
                    return;
                }

                // Compares with homeTab(), not HOME, so back lands on the first allowed tab.
                if (currentTab != homeTab()) {
                    showTab(homeTab());
                } else {
                    // Disables itself and dispatches again, so the next handler, or the system
                    // default, leaves the activity.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        // Tied to this activity's lifecycle, so the dispatcher drops it when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    //--------------------------------------------------------------------------
    //  Insets: the bar sits above the navigation bar and hides while the keyboard is up.
    //--------------------------------------------------------------------------

    WindowInsetsCompat applyShellInsets(View root, WindowInsetsCompat insets) {
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        // The keyboard counts as up when the IME inset is taller than the navigation bar. E.g. nav
        // 48 with ime 900 hides the bar; ime 0 shows it.
        boolean keyboardUp = imeBottom > nav.bottom;
        bottomHost.setVisibility(keyboardUp ? View.GONE : View.VISIBLE);
        bottomHost.setPadding(nav.left, 0, nav.right, nav.bottom);
        // While the bar is hidden, the frame takes the navigation-bar padding itself, so content
        // stays clear of the system bar.
        frame.setPadding(nav.left, 0, nav.right, keyboardUp ? nav.bottom : 0);
        // Returns the insets unconsumed, so child views still receive them.
        return insets;
    }

    private void refreshChromeAndBack() {
        updateChrome();
        updateBackEnabled();
    }

    boolean onDrawerItemSelected(MenuItem item) {
        // Closes the drawer before navigating, so the new screen or activity is not covered by it.
        drawer.closeDrawers();
        Haptics.tick(navView);

        displaySelectedScreen(item.getItemId());
        // Returning false leaves the item unchecked, because updateChrome sets the checked drawer
        // item itself.
        return false;
    }

    static WindowInsetsCompat applyTopPadding(int paddingTop, View v, WindowInsetsCompat insets) {
        // Only the top padding changes, to the authored value plus the status-bar inset, e.g. 16 +
        // 24 = 40px.
        int statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        v.setPadding(v.getPaddingLeft(), paddingTop + statusTop,
                v.getPaddingRight(), v.getPaddingBottom());
        return insets;
    }

    /** The back callback is enabled whenever back has somewhere to go inside the app. */
    private void updateBackEnabled() {
        if (backCallback == null) return;
        // For example, with no drawer open, no screens, and the current tab equal to homeTab(),
        // the callback is disabled and back leaves the app.
        backCallback.setEnabled(drawerOpen()
                || getSupportFragmentManager().getBackStackEntryCount() > 0
                || currentTab != homeTab());
    }

}
