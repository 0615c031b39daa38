/*
 * Lists the games of one of two kinds, chosen by the "gm" extra ("ab" for jackpot, "ks" for
 * starline), along with the wallet balance, a two-segment switch between the kinds and a support
 * widget from SupportFab. onCreate checks PermissionsCache for the kind and reads the contact
 * number and mobile from default preferences. It then starts asynchronous Retrofit calls for the
 * wallet and the list, and on "ab" also for the status flags. Each list reply copies games into
 * String rows in list through the static accessors and sets a new AdptGames adapter. Tapping the
 * other segment restarts this activity with the other kind and finishes the current one, and a
 * swipe repeats the wallet and list calls.
 */
package com.zalvetec.sgonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvetec.sgonline.adapters.AdptGames;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Games;
import com.zalvetec.sgonline.api.response.KsStatus;
import com.zalvetec.sgonline.api.response.Services;
import com.zalvetec.sgonline.api.response.UserLogin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ABActivity extends ShreeActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Scratch fields: each game of a list reply passes through them on its way into a row, so
     * afterwards they hold the last game's values.
     */
    private String gameId;
    private String gameName;
    private String gameOid;
    private String gameTime;
    private String gameTimeStatus;
    /**
     * Read from preference "umob", or "" if absent; sent with the wallet request and to
     * SupportFab.
     */
    String mobile;
    View parentLayout;
    /**
     * One LoadingDialog shared by every request here: each request shows it and its reply or
     * failure dismisses it, so the first reply to arrive hides it even if others are still
     * running.
     */
    ProgressDialog progress;
    private SupportFab supportFab;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView textViewWhatsApp;
    TextView textViewHome;
    /**
     * onCreate points textViewTitle at the active segment's label and textViewName at the other
     * one's, swapping them by kind.
     */
    TextView textViewName;
    TextView textViewTitle;
    TextView textViewWallet;
    /**
     * Body of the last getUserData reply; null when the reply had no body.
     */
    private Services user;
    /**
     * Starts null and is set only when getKsSatus succeeds; until then a tap on the other segment
     * of the "ab" screen does nothing.
     */
    private String starstatus;
    List<Games> gameslist = new ArrayList();
    /**
     * Rows for AdptGames, each {id, name, time, oid, time status, gtype}; emptied before each list
     * request and filled by its reply.
     */
    private final List<String[]> list = new ArrayList();
    /**
     * Contact number from the "wap" extra, else from preference "wapp"; passed on when switching
     * kinds.
     */
    private String appnum = "";
    private String gtype = "";
    /**
     * Read only on the "ks" screen, where this class never runs getKsSatus, so there it stays "1"
     * unless changed through the public setter.
     */
    private String jpstatus = "1";
    /**
     * Today as dd-MM-yyyy. getUserData reads it again at each call, in Latin digits, so it rolls
     * over while the screen stays open.
     */
    String tdate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());

    SharedPreferences settings;

    // Static entry points for the click handlers set up in onCreate.
    public static void handleSegmentClick(ABActivity activity, View view) {
        activity.onSegmentClick(view);
    }

    public static void handleWhatsAppClick(ABActivity activity, View view) {
        activity.onWhatsAppClick(view);
    }

    public static void handleHomeClick(ABActivity activity, View view) {
        activity.onHomeClick(view);
    }

    /**
     * Loads the list for the "ab" screen. getUserData runs first as a separate request, and list
     * is emptied before sending so the reply appends to an empty list.
     */
    private void getGames() {
        this.progress.show();
        getUserData();
        this.list.clear();
        // The list request goes out right after getUserData's, without waiting for it.
        UrlFile.getInstance().getMyApi().getGamesNames().enqueue(new Callback<List<Games>>() {
            @Override
            public void onFailure(Call<List<Games>> call, Throwable error) {
                ABActivity.this.progress.dismiss();
                ApiError.show(ABActivity.this, error);
            }

            @Override
            public void onResponse(Call<List<Games>> call, Response<List<Games>> response) {
                // Retrofit gives a null body for an unsuccessful reply; then no rows are built and
                // only the dialog is dismissed.
                ABActivity.this.gameslist = response.body();
                if (ABActivity.this.gameslist != null) {
                    for (int i = 0; i < ABActivity.this.gameslist.size(); i++) {
                        // Each game goes through the scratch fields: setters store its values and
                        // getters read them back into a six-item row, e.g. a game with id "7" on
                        // the "ab" screen becomes {"7", name, time, oid, time status, "ab"}.
                        ABActivity.setGameId(ABActivity.this, ABActivity.this.gameslist.get(i).getId());
                        ABActivity.setGameName(ABActivity.this, ABActivity.this.gameslist.get(i).getGmnm());
                        ABActivity.setGameTime(ABActivity.this, ABActivity.this.gameslist.get(i).getGtym());
                        ABActivity.setGameOid(ABActivity.this, ABActivity.this.gameslist.get(i).getOid());
                        ABActivity.setGameTimeStatus(ABActivity.this, ABActivity.this.gameslist.get(i).getTymstatus());
                        ABActivity.getGamesList(ABActivity.this).add(new String[]{ABActivity.getGameId(ABActivity.this), ABActivity.getGameName(ABActivity.this), ABActivity.getGameTime(ABActivity.this), ABActivity.getGameOid(ABActivity.this), ABActivity.getGameTimeStatus(ABActivity.this), ABActivity.getGameType(ABActivity.this)});
                    }
                    // A new layout manager and adapter are made on every reply, so a refresh
                    // replaces the adapter rather than notifying it.
                    RecyclerView recyclerView = ABActivity.this.findViewById(R.id.abgamesRecycler);
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setLayoutManager(new LinearLayoutManager(ABActivity.this));
                    if (ABActivity.this.getApplicationContext() != null) {
                        recyclerView.setAdapter(new AdptGames(ABActivity.this, ABActivity.getGamesList(ABActivity.this)));
                    }
                }
                ABActivity.this.progress.dismiss();
            }
        });
    }

    /**
     * Fetches starstatus and jpstatus; called only from onCreate on the "ab" screen. A failure is
     * only logged, with no dialog, and the flags keep their values.
     */
    private void getKsSatus() {
        this.progress.show();
        UrlFile.getInstance().getMyApi().getKsStaus().enqueue(new Callback<KsStatus>() {
            @Override
            public void onFailure(Call<KsStatus> call, Throwable error) {
                Log.e("error", String.valueOf(error.getMessage()));
                ABActivity.this.progress.dismiss();
            }

            @Override
            public void onResponse(Call<KsStatus> call, Response<KsStatus> response) {
                KsStatus ksStatus = response.body();
                // The flags change only when status equals "true"; a null body or any other status
                // leaves them as they were.
                if (ksStatus != null && Objects.equals(ksStatus.getStatus(), "true")) {
                    ABActivity.setStarStatus(ABActivity.this, ksStatus.getStarstatus());
                    ABActivity.setJackpotStatus(ABActivity.this, ksStatus.getJpstatus());
                    ABActivity.this.progress.dismiss();
                } else {
                    ABActivity.this.progress.dismiss();
                }
            }
        });
    }

    /**
     * Same flow as getGames, for the "ks" screen and from the starline endpoint; rows and adapter
     * are built the same way.
     */
    private void getStar() {
        this.progress.show();
        getUserData();
        this.list.clear();
        UrlFile.getInstance().getMyApi().getGamesStar().enqueue(new Callback<List<Games>>() {
            @Override
            public void onFailure(Call<List<Games>> call, Throwable error) {
                ABActivity.this.progress.dismiss();
                ApiError.show(ABActivity.this, error);
            }

            @Override
            public void onResponse(Call<List<Games>> call, Response<List<Games>> response) {
                ABActivity.this.gameslist = response.body();
                if (ABActivity.this.gameslist != null) {
                    for (int i = 0; i < ABActivity.this.gameslist.size(); i++) {
                        ABActivity.setGameId(ABActivity.this, ABActivity.this.gameslist.get(i).getId());
                        ABActivity.setGameName(ABActivity.this, ABActivity.this.gameslist.get(i).getGmnm());
                        ABActivity.setGameTime(ABActivity.this, ABActivity.this.gameslist.get(i).getGtym());
                        ABActivity.setGameOid(ABActivity.this, ABActivity.this.gameslist.get(i).getOid());
                        ABActivity.setGameTimeStatus(ABActivity.this, ABActivity.this.gameslist.get(i).getTymstatus());
                        ABActivity.getGamesList(ABActivity.this).add(new String[]{ABActivity.getGameId(ABActivity.this), ABActivity.getGameName(ABActivity.this), ABActivity.getGameTime(ABActivity.this), ABActivity.getGameOid(ABActivity.this), ABActivity.getGameTimeStatus(ABActivity.this), ABActivity.getGameType(ABActivity.this)});
                    }
                    RecyclerView recyclerView = ABActivity.this.findViewById(R.id.abgamesRecycler);
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setLayoutManager(new LinearLayoutManager(ABActivity.this));
                    if (ABActivity.this.getApplicationContext() != null) {
                        recyclerView.setAdapter(new AdptGames(ABActivity.this, ABActivity.getGamesList(ABActivity.this)));
                    }
                }
                ABActivity.this.progress.dismiss();
            }
        });
    }

    /**
     * Each static get and set pair below reads or writes one private field; the Retrofit callbacks
     * go through them.
     */
    public static String getGameType(ABActivity activity) {
        return activity.gtype;
    }

    /**
     * When nothing has focus, a new unattached View supplies the window token, so getWindowToken
     * is never called on null.
     */
    public static void hideKeyboard(Activity activity) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(activity);
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * Returns the field itself, not a copy, so the adapter built from it shares the rows.
     */
    public static List getGamesList(ABActivity activity) {
        return activity.list;
    }

    public static String getGameId(ABActivity activity) {
        return activity.gameId;
    }

    public static String getGameName(ABActivity activity) {
        return activity.gameName;
    }

    public static String getGameTime(ABActivity activity) {
        return activity.gameTime;
    }

    /**
     * Goes to DrawerActivity and finishes this screen, the same as the back handler.
     */
    private void onHomeClick(View view) {
        startActivity(new Intent(getApplicationContext(), DrawerActivity.class));
        finish();
    }

    /**
     * Builds a chat link from appnum and a fixed greeting with spaces encoded as %20; with appnum
     * empty the link has no number.
     */
    private void onWhatsAppClick(View view) {
        goToWebPage("https://wa.me/" + this.appnum + "?text=%20" + "Hi%20Mr%20Admin");
    }

    /**
     * Switches kinds by starting this activity again with the other "gm" value and the same "wap"
     * number, then finishing, unless the target kind is closed for the day.
     */
    private void onSegmentClick(View view) {
        if (this.gtype.equals("ab")) {
            // From "ab": "0" shows the closed notice, "1" switches, and any other value, including
            // the initial null, does nothing.
            if ("0".equals(this.starstatus)) {
                ResultDialog.info(this, getString(R.string.starline), getString(R.string.closed_for_today_body));
            } else if ("1".equals(this.starstatus)) {
                Intent intent = new Intent(getApplicationContext(), ABActivity.class);
                intent.putExtra("gm", "ks");
                intent.putExtra("wap", this.appnum);
                startActivity(intent);
                finish();
            }
        } else if (this.gtype.equals("ks")) {
            if ("0".equals(this.jpstatus)) {
                ResultDialog.info(this, getString(R.string.jackpot), getString(R.string.closed_for_today_body));
            } else {
                Intent intent = new Intent(getApplicationContext(), ABActivity.class);
                intent.putExtra("gm", "ab");
                intent.putExtra("wap", this.appnum);
                startActivity(intent);
                finish();
            }
        }
    }

    public static String getGameOid(ABActivity activity) {
        return activity.gameOid;
    }

    public static String getGameTimeStatus(ABActivity activity) {
        return activity.gameTimeStatus;
    }

    public static Services getUser(ABActivity activity) {
        return activity.user;
    }

    public static void setJackpotStatus(ABActivity activity, String status) {
        activity.jpstatus = status;
    }

    public static void setStarStatus(ABActivity activity, String status) {
        activity.starstatus = status;
    }

    public static void setGameId(ABActivity activity, String id) {
        activity.gameId = id;
    }

    public static void setGameName(ABActivity activity, String name) {
        activity.gameName = name;
    }

    public static void setGameTime(ABActivity activity, String time) {
        activity.gameTime = time;
    }

    public static void setGameOid(ABActivity activity, String oid) {
        activity.gameOid = oid;
    }

    public static void setGameTimeStatus(ABActivity activity, String timeStatus) {
        activity.gameTimeStatus = timeStatus;
    }

    public static void setUser(ABActivity activity, Services user) {
        activity.user = user;
    }

    /**
     * Sends today's date to the server; a reply with status "false" shows a dialog asking the user
     * to check the phone's time. Other replies, a null body included, only dismiss the loading
     * dialog.
     */
    public void getUserData() {
        this.progress.show();
        this.tdate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
        UrlFile.getInstance().getMyApi().getUserData(this.tdate).enqueue(new Callback<Services>() {
            @Override
            public void onFailure(Call<Services> call, Throwable error) {
                ABActivity.this.progress.dismiss();
                ApiError.show(ABActivity.this, error);
            }

            @Override
            public void onResponse(Call<Services> call, Response<Services> response) {
                ABActivity.setUser(ABActivity.this, response.body());
                if (ABActivity.getUser(ABActivity.this) != null && Objects.equals(ABActivity.getUser(ABActivity.this).getStatus(), "false")) {
                    ABActivity.this.progress.dismiss();
                    // With no buttons and cancelling disabled, this dialog stays over the screen.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ABActivity.this);
                    dialog.setTitle("Time Error");
                    dialog.setMessage("Please check mobile time");
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setCancelable(false);
                    dialog.show();
                }
                ABActivity.this.progress.dismiss();
            }
        });
    }

    /**
     * mobile is the number from settings key "umob". A null body only dismisses the dialog;
     * "false" shows the server's message instead of a balance.
     */
    public void getWallet(String mobile) {
        this.progress.show();
        UrlFile.getInstance().getMyApi().getWallet(mobile).enqueue(new Callback<UserLogin>() {
            @Override
            public void onFailure(Call<UserLogin> call, Throwable error) {
                ABActivity.this.progress.dismiss();
                ApiError.show(ABActivity.this, error);
            }

            @Override
            public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                UserLogin userLogin = response.body();
                if (userLogin == null) {
                    ABActivity.this.progress.dismiss();
                } else if (Objects.equals(userLogin.getStatus(), "true")) {
                    // Status "true" writes the balance into textViewWallet through WalletText.
                    WalletText.show(ABActivity.this.textViewWallet, userLogin.getWallet());
                    ABActivity.this.progress.dismiss();
                } else if (Objects.equals(userLogin.getStatus(), "false")) {
                    ABActivity.this.progress.dismiss();
                    Toast.makeText(ABActivity.this.getApplicationContext(), userLogin.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    public void goToWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abactivity);
        View sloganView = findViewById(R.id.tv_slogan_ab);
        if (sloganView != null) {
            sloganView.setSelected(true);
        }
        // Back always goes to DrawerActivity and finishes this screen instead of returning to the
        // previous one.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ABActivity.this.startActivity(new Intent(ABActivity.this.getApplicationContext(), DrawerActivity.class));
                ABActivity.this.finish();
            }
        });
        this.parentLayout = findViewById(android.R.id.content);
        this.progress = new LoadingDialog(this);
        this.progress.setTitle("Loading");
        this.progress.setMessage("Wait while loading...");
        // The user cannot cancel the loading dialog; only the request callbacks dismiss it.
        this.progress.setCancelable(false);
        this.swipeRefreshLayout = findViewById(R.id.swipeToRefreshab);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        hideKeyboard(this);
        this.gtype = getIntent().getStringExtra("gm");
        this.appnum = getIntent().getStringExtra("wap");
        PermissionsCache.init(this);
        // Maps the kind to a permission name, "ks" to "starline" and "ab" to "jackpot"; any other
        // kind skips the check.
        String permission = null;
        if ("ks".equals(this.gtype)) {
            permission = "starline";
        } else if ("ab".equals(this.gtype)) {
            permission = "jackpot";
        }
        // A denied kind closes the screen before preferences, views or requests are set up, which
        // leaves supportFab null.
        if (permission != null && !PermissionsCache.navAllowed(permission)) {
            Toast.makeText(this, "Not available for your account", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        this.settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Without a "wap" extra the saved "wapp" number is used, or "" if none is saved.
        if (this.appnum == null) {
            this.appnum = this.settings.getString("wapp", "");
        }
        this.mobile = this.settings.getString("umob", "");
        this.textViewWallet = findViewById(R.id.aball_wallet);
        this.textViewWhatsApp = findViewById(R.id.tv_abwappnum);
        this.textViewHome = findViewById(R.id.tvabab);
        // textViewWallet is looked up first because the wallet reply writes into it.
        getWallet(this.mobile);
        this.textViewHome.setOnClickListener(new ABClickListener(this, 0));
        this.textViewWhatsApp.setText(this.appnum);
        this.textViewWhatsApp.setOnClickListener(new ABClickListener(this, 1));
        // The number is set and clickable but hidden.
        this.textViewWhatsApp.setVisibility(View.GONE);
        // Attached with the mobile, the saved session id "usessid" and the contact number.
        this.supportFab = SupportFab.attach(this, findViewById(android.R.id.content), this.mobile, this.settings.getString("usessid", ""), this.appnum);
        // On "ks" the star segment is active; on any other kind the jackpot segment is.
        boolean isStarline = "ks".equals(this.gtype);
        View activeSegment = findViewById(isStarline ? R.id.seg_star : R.id.seg_jack);
        View otherSegment = findViewById(isStarline ? R.id.seg_jack : R.id.seg_star);
        this.textViewTitle = findViewById(isStarline ? R.id.seg_star_text : R.id.seg_jack_text);
        this.textViewName = findViewById(isStarline ? R.id.seg_jack_text : R.id.seg_star_text);
        activeSegment.setBackgroundResource(R.drawable.bg_segment_on);
        // The active segment ignores taps; only otherSegment gets the switch listener, which is
        // set last.
        activeSegment.setClickable(false);
        this.textViewTitle.setTextColor(ContextCompat.getColor(this, R.color.lightblue));
        // A null family keeps the default typeface.
        this.textViewTitle.setTypeface(null, Typeface.BOLD);
        // On "ab" both the list and the status flags load; on "ks" only the list.
        if (this.gtype.equals("ab")) {
            this.textViewTitle.setText(R.string.jackpot);
            this.textViewName.setText(R.string.starline);
            getGames();
            getKsSatus();
        } else if (this.gtype.equals("ks")) {
            this.textViewTitle.setText(R.string.starline);
            this.textViewName.setText(R.string.jackpot);
            getStar();
        }
        otherSegment.setOnClickListener(new ABClickListener(this, 2));
    }

    @Override
    public void onPause() {
        SupportFab fab = this.supportFab;
        // supportFab is null when onCreate stopped early for a denied kind.
        if (fab != null) {
            fab.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Sets the same titles as onCreate. It does not call getKsSatus, so the status flags keep
        // their earlier values.
        getWallet(this.mobile);
        if (this.gtype.equals("ab")) {
            this.textViewTitle.setText(R.string.jackpot);
            this.textViewName.setText(R.string.starline);
            getGames();
        } else if (this.gtype.equals("ks")) {
            this.textViewTitle.setText(R.string.starline);
            this.textViewName.setText(R.string.jackpot);
            getStar();
        }
        // The swipe spinner stops at once while the requests still run; the loading dialog covers
        // their progress.
        this.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        SupportFab fab = this.supportFab;
        if (fab != null) {
            fab.onResume();
        }
    }
}
