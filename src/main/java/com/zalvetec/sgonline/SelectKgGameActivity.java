/*
 * Shows a grid of bet-type tiles for one game and opens the point-entry screen for the tapped
 * type. onCreate reads the game's position, type and name from the launching intent. It filters a
 * fixed master list of types by the close-session flag and by PermissionsCache, then binds the
 * remaining types to BetTypeAdapter through the shared items list. onResume shows the cached
 * wallet from preferences, refreshes it over the network and stores the new value under the same
 * key. A tap goes through handleItemClick to launchType, which checks the game type again before
 * starting SetGamePoint.
 */
package com.zalvetec.sgonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.bumptech.glide.Glide;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.UserLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectKgGameActivity extends ShreeActivity {

    private static final String ORDER_KEY = "bettype_order";

    RecyclerView betGrid;
    BetTypeAdapter adapter;
    String gamePosition, gameType, gameName;
    ImageView imageViewBack;
    TextView textViewTitle, textViewWallet;
    ProgressBar progressBarKg;
    String mob;
    SharedPreferences settings;

    /**
     * Filled once in onCreate before the adapter is attached, then read by the adapter for its
     * count, binding and taps. The adapter is never notified of changes in this class, so the list
     * must be complete before setAdapter runs.
     */
    final List<BetType> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_kg_game);

        // The back gesture and the toolbar back icon both go to DrawerActivity instead of popping
        // the back stack.
        getOnBackPressedDispatcher().addCallback(this, new  androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBackToDrawer();
            }
        });

        progressBarKg = findViewById(R.id.progressBarKg);

        Intent intent = getIntent();
        // Any extra may be absent and come back null. A null gmtype makes every tap do nothing in
        // launchType.
        gamePosition = intent.getStringExtra("gmpos");
        gameType = intent.getStringExtra("gmtype");
        gameName = intent.getStringExtra("gmnm");

        imageViewBack = findViewById(R.id.kggame_Back);
        imageViewBack.setOnClickListener((View view) -> {navigateBackToDrawer();});

        textViewWallet = findViewById(R.id.wallet_balance);

        String packageName = getPackageName();
        // PreferenceManager's default preferences use this same file name, so "umob" and "wallet"
        // are shared with screens that read the default preferences. A missing mobile number
        // becomes an empty string, which stops the wallet refresh in onResume.
        settings = getApplicationContext().getSharedPreferences(packageName + "_preferences", MODE_PRIVATE);
        mob = settings.getString("umob", "");

        textViewTitle = findViewById(R.id.tooltitle);
        textViewTitle.setText(gameName);
        textViewTitle.setSelected(true);

        // "jd" means the open time has passed: types that need the open session are hidden
        boolean closeOnly = "jd".equals(gameType);
        // The master-list order is kept. Example: with gameType "jd", "jodi" is skipped because
        // its blockedOnClose is true, while "sd" stays if PermissionsCache enables key "sd".
        for (BetType t : masterList()) {
            if (closeOnly && t.blockedOnClose) continue;
            if (PermissionsCache.gameEnabled(t.key)) items.add(t); }

        TextView hint = findViewById(R.id.toolsubtitle);
        // Null-checked because findViewById returns null when the layout has no such view.
        if (hint != null && closeOnly) { hint.setText("Close bets only — open time has passed"); }
        betGrid = findViewById(R.id.bet_grid);
        // The span count comes from Orient.betSpan and is recomputed in onConfigurationChanged.
        betGrid.setLayoutManager(new GridLayoutManager(this, Orient.betSpan(this)));
        // items does not change after this point, so the grid's size does not depend on adapter
        // contents.
        betGrid.setHasFixedSize(true);
        adapter = new BetTypeAdapter();
        betGrid.setAdapter(adapter);}

    @Override
    public void onResume() {
        super.onResume();
        // The cached balance is shown first so a value appears before the network reply. A missing
        // or empty cache leaves the text as it is.
        String cached = settings != null ? settings.getString("wallet", null) : null;
        if (cached != null && !cached.isEmpty()) WalletText.show(textViewWallet, cached);
        // Runs on every resume, including the first one after onCreate, so each return to this
        // screen fetches the wallet again.
        if (mob != null && !mob.isEmpty()) { getWallet(mob); }}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only when the activity handles the change itself instead of being recreated. The
        // span is reset to suit the new configuration.
        if (betGrid != null && betGrid.getLayoutManager() instanceof GridLayoutManager){
            ((GridLayoutManager) betGrid.getLayoutManager()).setSpanCount(Orient.betSpan(this));}}

    private void navigateBackToDrawer() {
        Intent intent = new Intent(getApplicationContext(), DrawerActivity.class);
        startActivity(intent);
        // finish removes this screen, so pressing back from the drawer does not return here.
        finish(); }

    // Restores the saved tile order; types missing from it follow in their default order
    private List<BetType> loadOrdered() {
        List<BetType> all = masterList();
        String saved = settings.getString(ORDER_KEY, "");
        if (saved.isEmpty()) return all;
        LinkedHashMap<String, BetType> byKey = new LinkedHashMap<>();
        for (BetType t : all) byKey.put(t.key, t);
        ArrayList<BetType> ordered = new ArrayList<>();
        for (String key : saved.split(",")) {
            BetType t = byKey.remove(key);
            if (t != null) ordered.add(t); }
        ordered.addAll(byKey.values());
        return ordered; }

    private void saveOrder() {
        StringBuilder builder = new StringBuilder();
        for (BetType t : items) {
            if (builder.length() > 0) builder.append(",");
            builder.append(t.key); }
        settings.edit().putString(ORDER_KEY, builder.toString()).apply(); }

    private List<BetType> masterList() {
        return new ArrayList<>(Arrays.asList(
                new BetType("aio",   "All in one",                "#7F7308", R.drawable.allinone,              "13", false),
                new BetType("oe",    "Odd Even",                  "#91095A", R.drawable.dice_white,            "9",  false),
                new BetType("sd",    "Single Digit",              "#088348", R.drawable.onenumbercard,         "1",  false),
                new BetType("sdb",   "Single Digit Bulk",         "#A1650A", R.drawable.sd_bulk,               "12", false),
                new BetType("jodi",  "Jodi Digits",               "#245505", R.drawable.twonumbercard,         "2",  true),
                new BetType("jb",    "Jodi Bulk",                 "#5E5EF5", R.drawable.jodi_bulk,             "15", true),
                new BetType("fj",    "Family Jodi",               "#5A4906", R.drawable.jodi_family,           "10", true),
                new BetType("rj",    "Red Jodi",                  "#D50E14", R.drawable.jodi_red,              "11", true),
                new BetType("jc",    "Jodi Count",                "#001E4C", R.drawable.jodi_count,            "14", true),
                new BetType("cj",    "Cycle Jodi",                "#7C3608", R.drawable.jodi_cycle,            "16", true),
                new BetType("dbj",   "Digit based Jodi",          "#C60DD0", R.drawable.jodi_digit,            "17", true),
                new BetType("sp",    "Single Pana",               "#138508", R.drawable.oneleaf,               "3",  false),
                new BetType("spb",   "Single Pana Bulk",          "#8B0974", R.drawable.sp_bulk,               "18", false),
                new BetType("dp",    "Double Pana",               "#4D4D05", R.drawable.twoleaves,             "4",  false),
                new BetType("dpb",   "Double Pana Bulk",          "#001636", R.drawable.dp_bulk,               "19", false),
                new BetType("tp",    "Triple Pana",               "#956B09", R.drawable.threeleaves,           "5",  false),
                new BetType("spc",   "SP Common",                 "#9E3BF2", R.drawable.sp_common,             "22", false),
                new BetType("dpc",   "DP Common",                 "#587D08", R.drawable.dp_common,             "23", false),
                new BetType("spm",   "SP Motor",                  "#CA460D", R.drawable.spmotor,               "7",  false),
                new BetType("dpm",   "DP Motor",                  "#0C3FB5", R.drawable.dpmoto,                "8",  false),
                new BetType("fmp",   "Family Pana",               "#723D07", R.drawable.pana_family,           "21", false),
                new BetType("tdp",   "Two Digit Pana",            "#065717", R.drawable.pana_two,              "20", false),
                new BetType("spdptp","SP DP TP",                  "#950A3C", R.drawable.spdp,                  "6",  false),
                new BetType("cpn",   "Choice Pana SP DP TP",      "#6C7908", R.drawable.spdp_choice,           "30", false),
                new BetType("fsg",   "Full Sangam",               "#7A42F3", R.drawable.fullsangam,            "25", true),
                new BetType("fsf",   "Family Sangam",             "#3D0BAA", R.drawable.fullsangam_family,     "27", true),
                new BetType("hsa",   "Half Sangam A",             "#001C47", R.drawable.halfsangam,            "24", true),
                new BetType("hsb",   "Half Sangam B",             "#0C6BC3", R.drawable.halfsangam_b,          "26", true),
                new BetType("fha",   "Family Half Sangam A",      "#000F26", R.drawable.halfsangam_family,     "28", true),
                new BetType("fhb",   "Family Half Sangam B",      "#073A6A", R.drawable.halfsangam_b_family,   "29", true)));}

    /**
     * Splits on the game type into three cases. A null type, or any type other than "jd" and
     * "normal", returns with no feedback. Under "jd", types with blockedOnClose are refused with a
     * toast, which is a second guard behind the onCreate filter. A "normal" type, or an allowed
     * "jd" type, starts SetGamePoint. Example: Single Digit under "normal" sends subgmtype "1"
     * along with the incoming position, type and name.
     */
    private void launchType(BetType t) {
        if (gameType == null) return;
        if (gameType.equals("jd")) { if (t.blockedOnClose) { Toast.makeText(getApplicationContext(), "Close game is not allowed for Jodi", Toast.LENGTH_SHORT).show(); return; }}
        else if (!gameType.equals("normal")) { return; }
        Intent intent = new Intent(getApplicationContext(), SetGamePoint.class);
        intent.putExtra("gmpos",    gamePosition);
        intent.putExtra("gmtype",   gameType);
        intent.putExtra("subgmtype",t.subGameType);
        intent.putExtra("gmnm",     gameName);
        // The balance is read back from the text view through WalletText.raw, so it is whatever
        // was last shown, cached or fresh.
        intent.putExtra("wallet",   WalletText.raw(textViewWallet));
        startActivity(intent); }

    public void getWallet(String number) {
        // Shown here and hidden in both callbacks, on every branch of onResponse.
        progressBarKg.setVisibility(View.VISIBLE);
        // Created before the call and applied only when the status is "true". A refused or failed
        // call leaves the cached wallet unchanged.
        SharedPreferences.Editor editor = settings.edit();
        UrlFile.getInstance().getMyApi().getWallet(number).enqueue(new Callback<UserLogin>() {
            @Override
            public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                // Retrofit gives a null body for a non-success HTTP status, and that case ends in
                // the "Response was null" toast.
                UserLogin userLogin = response.body();
                if(userLogin!=null) {
                    String status = userLogin.getStatus();
                    if ("true".equals(status)) {
                        String wallet = userLogin.getWallet();
                        WalletText.show(textViewWallet, wallet);
                        editor.putString("wallet", wallet);
                        editor.apply(); }
                    else {
                        String msg = userLogin.getMessage();
                        // A blank or missing server message is dropped without a toast.
                        if (msg != null && !msg.trim().isEmpty()) { Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show(); }}}
                else{ Toast.makeText(getApplicationContext(), "Response was null", Toast.LENGTH_SHORT).show(); }
                progressBarKg.setVisibility(View.GONE); }

            @Override
            public void onFailure(Call<UserLogin> call, Throwable t) {
                progressBarKg.setVisibility(View.GONE);
                // Network and conversion errors are reported through ApiError after the spinner is
                // hidden.
                ApiError.show(SelectKgGameActivity.this, t); }}); }

    public static class BetType {
        /**
         * Used to look up both enablement and the logo URL in PermissionsCache.
         */
        final String key;
        /**
         * color is a hex string handed to TilePalette. subGameType is the code sent to
         * SetGamePoint as "subgmtype".
         */
        final String label, color, subGameType;
        /**
         * Drawable resource used as the default icon, and also as Glide's placeholder and error
         * image.
         */
        final int    icon;
        // true for types that cannot be played once only the close session is left
        final boolean blockedOnClose;
        public BetType(String key, String label, String color, int icon, String subGameType, boolean blockedOnClose) {
            this.key              = key;
            this.label            = label;
            this.color            = color;
            this.icon             = icon;
            this.subGameType      = subGameType;
            this.blockedOnClose   = blockedOnClose; }}

    public class BetTypeAdapter extends RecyclerView.Adapter<BetTypeAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_bettype, parent, false);
            return new VH(view); }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            BetType item = items.get(position);
            // A non-empty logo URL replaces the bundled icon. The last argument to paint is true
            // only when there is no such URL.
            String url = PermissionsCache.logoFor(item.key);
            boolean hasLogo = url != null && !url.isEmpty();
            TilePalette.paint(holder.card, holder.icon, holder.label, item.color, !hasLogo);
            if (hasLogo) {
                Context c = holder.icon.getContext();
                // The bundled icon shows while the image loads and after a failed load, so the
                // tile still has an icon in both cases.
                Glide.with(c).load(url).placeholder(item.icon).error(item.icon).into(holder.icon); }
            else { holder.icon.setImageResource(item.icon); }
            holder.label.setText(item.label);
            // The position is read at tap time, because the bound position can be stale after the
            // list changes. NO_POSITION means the holder no longer maps to an item.
            holder.itemView.setOnClickListener(v -> handleItemClick(holder, v)); }

        void handleItemClick(VH holder, View v) { int pos = holder.getAdapterPosition(); if(pos==RecyclerView.NO_POSITION) return; launchType(items.get(pos)); }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * Holds the card, icon and label views, found once for each inflated row.
         */
        public class VH extends RecyclerView.ViewHolder {
            CardView card;
            ImageView icon;
            TextView label;
            public VH(View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.bt_card);
                icon = itemView.findViewById(R.id.bt_icon);
                label = itemView.findViewById(R.id.bt_label);
            }
        }
    }

}
