/*
 * Shows a fixed grid of fifteen bet-type tiles for one game and opens the point-entry screen for
 * the tapped type when the game type is "normal". Unlike the other select screen, it lists every
 * type with no permission filter, no remote logos and no close-session rule. onResume shows the
 * cached wallet from the default preferences and then refreshes it over the network. A tap goes
 * from handleItemClick to launchType, which forwards the game extras, the balance on screen and
 * the incoming "gmtime".
 */
package com.zalvetec.sgonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.UserLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectKsGameActivity extends ShreeActivity {

    RecyclerView betGrid;
    BetTypeAdapter adapter;
    String gamePosition, gameType, gameName, wap = null;
    ImageView imageViewBack;
    TextView textViewWallet, textViewTitle;
    ProgressBar progressBar;
    String mob;
    SharedPreferences settings;

    /**
     * Filled in onCreate before the adapter is attached and not changed afterwards.
     */
    final List<BetType> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ks_game);

        // The back gesture and the toolbar icon both go through goBack.
        getOnBackPressedDispatcher().addCallback(this, new  androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { goBack(); }
        });

        textViewWallet = findViewById(R.id.wallet_balanceks);
        progressBar = findViewById(R.id.progressBar);

        imageViewBack = findViewById(R.id.kggame_Backks);
        imageViewBack.setOnClickListener((View view) -> {goBack();});

        Intent intent = getIntent();
        gamePosition = intent.getStringExtra("gmpos");
        gameType     = intent.getStringExtra("gmtype");
        gameName     = intent.getStringExtra("gmnm");

        textViewTitle = findViewById(R.id.tooltitle);
        // A missing or empty name leaves whatever title text the layout already has.
        if (gameName != null && !gameName.isEmpty()) textViewTitle.setText(gameName);
        textViewTitle.setSelected(true);

        // The default preferences are stored in the file named after the package plus
        // "_preferences", which is the file the other select screen opens by name. "umob" and
        // "wallet" are therefore shared between the two screens.
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mob      = settings.getString("umob", "");

        // All fifteen types are kept, in master-list order.
        items.addAll(masterList());

        betGrid = findViewById(R.id.bet_gridks);
        // The span count comes from Orient.betSpan and is reset in onConfigurationChanged.
        betGrid.setLayoutManager(new GridLayoutManager(this, Orient.betSpan(this)));
        betGrid.setHasFixedSize(true);
        adapter = new BetTypeAdapter();
        betGrid.setAdapter(adapter);}

    @Override
    public void onResume() {
        super.onResume();
        // The cached balance is shown first. A fresh fetch then runs on every resume when a mobile
        // number is stored.
        String cached = settings != null ? settings.getString("wallet", null) : null;
        if (cached != null && !cached.isEmpty()) WalletText.show(textViewWallet, cached);
        if (mob != null && !mob.isEmpty()) { getWallet(mob); }}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only when the activity handles the change itself instead of being recreated. The
        // span is recomputed for the new configuration.
        if (betGrid != null && betGrid.getLayoutManager() instanceof GridLayoutManager){
            ((GridLayoutManager) betGrid.getLayoutManager()).setSpanCount(Orient.betSpan(this));}}

    /**
     * wap is never reassigned here, so "wap" is always sent as null, along with "gm" set to
     * "ks". Like the Kg screen, this starts a new activity and finishes itself rather than popping
     * the back stack.
     */
    private void goBack() {
        Intent intent = new Intent(getApplicationContext(), ABActivity.class);
        intent.putExtra("wap", wap);
        intent.putExtra("gm", "ks");
        startActivity(intent);
        finish(); }

    /**
     * Builds a new list on each call. Each entry pairs a label, a hex colour, a bundled icon and a
     * sub-game code.
     */
    private List<BetType> masterList() {
        return new ArrayList<>(Arrays.asList(
                new BetType("Odd Even",             "#91095A", R.drawable.dice_white,     "9"),
                new BetType("Single Digit",         "#088348", R.drawable.onenumbercard,  "1"),
                new BetType("Single Digit Bulk",    "#A1650A", R.drawable.sd_bulk,        "12"),
                new BetType("Single Pana",          "#138508", R.drawable.oneleaf,        "3"),
                new BetType("Single Pana Bulk",     "#680E88", R.drawable.sp_bulk,        "18"),
                new BetType("Double Pana",          "#4D4D05", R.drawable.twoleaves,      "4"),
                new BetType("Double Pana Bulk",     "#001636", R.drawable.dp_bulk,        "19"),
                new BetType("Triple Pana",          "#956B09", R.drawable.threeleaves,    "5"),
                new BetType("SP Common",            "#9E3BF2", R.drawable.sp_common,      "22"),
                new BetType("DP Common",            "#587D08", R.drawable.dp_common,      "23"),
                new BetType("SP Motor",             "#CA460D", R.drawable.spmotor,        "7"),
                new BetType("DP Motor",             "#0C3FB5", R.drawable.dpmoto,         "8"),
                new BetType("Family Pana",          "#723D07", R.drawable.pana_family,    "21"),
                new BetType("Two Digit Pana",       "#065717", R.drawable.pana_two,       "20"),
                new BetType("SP DP TP",             "#950A3C", R.drawable.spdp,           "6")));}

    /**
     * Any game type other than "normal", including null, ignores the tap with no feedback.
     * Example: tapping Double Pana under "normal" sends subgmtype "4".
     */
    private void launchType(BetType item) {
        if (gameType != null && gameType.equals("normal")) {
            Intent intent = new Intent(getApplicationContext(), SetGamePoint.class);
            intent.putExtra("gmpos",    gamePosition);
            intent.putExtra("gmtype",   gameType);
            intent.putExtra("subgmtype",item.subGameType);
            intent.putExtra("gmnm",     gameName);
            intent.putExtra("wallet",   WalletText.raw(textViewWallet));
            // Copied straight from this screen's own launching intent, so it is null when that
            // extra was not supplied.
            intent.putExtra("gmtime",   getIntent().getStringExtra("gmtime"));
            startActivity(intent); }}

    public void getWallet(String number) {
        // Shown here and hidden in both callbacks.
        progressBar.setVisibility(View.VISIBLE);
        // Looks up the same default preferences already held in settings. The edit is applied only
        // after a "true" status.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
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
                progressBar.setVisibility(View.GONE); }

            @Override
            public void onFailure(Call<UserLogin> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Network and conversion errors are reported through ApiError.
                ApiError.show(SelectKsGameActivity.this, t); }}); }

    public static class BetType {
        /**
         * There is no key field: a tile here is identified only by its position in items.
         */
        final String label, color, subGameType;
        final int    icon;
        public BetType(String label, String color, int icon, String subGameType) {
            this.label       = label;
            this.color       = color;
            this.icon        = icon;
            this.subGameType = subGameType; }}

    public class BetTypeAdapter extends RecyclerView.Adapter<BetTypeAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_bettype, parent, false);
            return new VH(view); }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            BetType item = items.get(position);
            holder.icon.setImageResource(item.icon);
            // The last flag is always true, because this screen has no remote logos.
            TilePalette.paint(holder.card, holder.icon, holder.label, item.color, true);
            holder.label.setText(item.label);
            // The position is read at tap time, because the bound position can be stale. A holder
            // at NO_POSITION is ignored.
            holder.itemView.setOnClickListener(v -> handleItemClick(holder, v)); }

        void handleItemClick(VH holder, View v) { int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                launchType(items.get(pos)); }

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
