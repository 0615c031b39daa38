/*
 * Shows a grid of Jodi bet types for one game, keeps a wallet balance on screen, and sends a
 * tapped tile to the matching entry screen. onCreate reads the game position, type and name from
 * the launching intent and fills items from masterList. The adapter binds tiles from that same
 * list and passes taps to launchSelectedType. onResume shows the cached "wallet" preference first;
 * getWallet then fetches the live balance and writes it back to that preference. Back, from the
 * system or from the back icon, opens ABActivity and finishes this screen.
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

public class SelectJackpotGameActivity extends ShreeActivity {

    /**
     * One tile: its label, a hex colour string for TilePalette, a drawable resource id, and the
     * sub-type code that is forwarded as "subgmtype".
     */
    public static class BetType {
        final String label;
        final String color;
        final int icon;
        final String subType;

        public BetType(String label, String color, int icon, String subType) {
            this.label = label;
            this.color = color;
            this.icon = icon;
            this.subType = subType;
        }
    }

    RecyclerView betGrid;
    TextView textViewTitle;
    TextView textViewWallet;
    ProgressBar progressBar;
    ImageView imageViewBack;
    /**
     * Sent as the "wap" extra when going back to ABActivity.
     */
    String wap = null;
    String gameName;
    String gameType;
    String gamePos;
    String mob;
    BetTypeAdapter adapter;
    /**
     * Filled once in onCreate and then read by both binding and tap handling; its size is the item
     * count.
     */
    final List<BetType> items = new ArrayList<>();

    SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_jackpot_game);

        // An enabled callback sends every system back press through goBack instead of the default
        // finish.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

        textViewWallet = findViewById(R.id.wallet_balancejp);
        progressBar = findViewById(R.id.progressBar);
        imageViewBack = findViewById(R.id.kggame_Backjp);
        imageViewBack.setOnClickListener(this::onBackClicked);

        gamePos = getIntent().getStringExtra("gmpos");
        gameType = getIntent().getStringExtra("gmtype");
        gameName = getIntent().getStringExtra("gmnm");

        textViewTitle = findViewById(R.id.tooltitle);
        // When the name is null or empty, the title keeps the layout's text.
        if(gameName != null && !gameName.isEmpty()) {
            textViewTitle.setText(gameName);
        }
        // A TextView must be selected for a marquee-ellipsized title to scroll.
        textViewTitle.setSelected(true);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Empty when no mobile is stored; onResume then skips the wallet request.
        mob = settings.getString("umob", "");

        // Filled before the adapter is attached, so the first layout already has every tile.
        items.addAll(masterList());

        betGrid = findViewById(R.id.bet_gridjp);
        // The span count comes from Orient.betSpan and is recomputed in onConfigurationChanged.
        betGrid.setLayoutManager(new GridLayoutManager(this, Orient.betSpan(this)));
        betGrid.setHasFixedSize(true);
        adapter = new BetTypeAdapter();
        betGrid.setAdapter(adapter);
    }

    @Override
    public void onResume(){
        super.onResume();

        if(settings != null) {
            String cachedWallet = settings.getString("wallet", null);

            // The cached balance appears at once, before the network reply; a successful getWallet
            // overwrites it.
            if (cachedWallet != null && !cachedWallet.isEmpty()) {
                WalletText.show(textViewWallet, cachedWallet);
            }
        }

        if(mob != null && !mob.isEmpty()){
            getWallet(mob);
        }
    }

    private void onBackClicked(View view) { goBack(); }

    private void goBack(){
        // Each back press starts a new ABActivity with "gm" set to "ab", and finish removes this
        // screen from the stack.
        Intent intent = new Intent( getApplicationContext(), ABActivity.class);
        intent.putExtra("wap", wap);
        intent.putExtra("gm", "ab");
        startActivity(intent);
        finish();
    }

    public class BetTypeAdapter extends RecyclerView.Adapter {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View row = inflater.inflate(R.layout.row_bettype, parent, false);
            return new VH(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The adapter is declared raw, so this override casts to VH, which is the only holder
            // type created here, and calls the typed overload.
            onBindViewHolder((VH) holder, position);
        }

        public void onBindViewHolder(VH holder, int position) {
            final BetType item = items.get(position);
            holder.icon.setImageResource(item.icon);
            TilePalette.paint(holder.card, holder.icon, holder.label, item.color, true);
            holder.label.setText(item.label);

            // The position is read at tap time through the holder instead of being captured now,
            // because a bound position can go stale.
            holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
        }

        void onItemClick(VH holder, View v) {
            int pos = holder.getAdapterPosition();
            // NO_POSITION means the holder no longer has a position, and the tap is dropped.
            if (pos != RecyclerView.NO_POSITION) {
                launchSelectedType(items.get(pos));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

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

    private void launchSelectedType(BetType type) {
        // Only a "normal" game type launches anything; for any other type, or a null type, a tap
        // does nothing.
        if(gameType != null && gameType.equals("normal")) {
            // Plain jodis go to the Jackpot bid list, which places them one by one as game "ab".
            if (type.subType.equals("2")) {
                startActivity(new Intent(getApplicationContext(), PlayGamesActivity.class)
                        .putExtra("gmpos", gamePos).putExtra("strtype", "ab"));
                // Return stops the plain Jodi tile from also opening SetGamePoint.
                return;
            }
            Intent normal = new Intent(getApplicationContext(), SetGamePoint.class);
            normal.putExtra("gmpos", gamePos);
            normal.putExtra("gmtype", gameType);
            normal.putExtra("subgmtype", type.subType);
            normal.putExtra("gmnm", gameName);
            // Forwards whatever balance is currently displayed, whether cached or freshly fetched.
            normal.putExtra("wallet", WalletText.raw(textViewWallet));
            // The time extra is passed through unchanged from the launching intent.
            normal.putExtra("gmtime", getIntent().getStringExtra("gmtime"));
            startActivity(normal);
        }
    }

    private List<BetType> masterList() {
        // The list order is the grid order. Each sub-type code is what SetGamePoint receives; for
        // example, tapping "Red Jodi" sends "11".
        return new ArrayList<>(Arrays.asList(

                new BetType("Jodi",
                        "#245505",
                        R.drawable.twonumbercard,
                        "2"),

                new BetType("Jodi Bulk",
                        "#5E5EF5",
                        R.drawable.jodi_bulk,
                        "15"),

                new BetType("Family Jodi",
                        "#5A4906",
                        R.drawable.jodi_family,
                        "10"),

                new BetType("Red Jodi",
                        "#D50E14",
                        R.drawable.jodi_red,
                        "11"),

                new BetType("Jodi Count",
                        "#001E4C",
                        R.drawable.jodi_count,
                        "14"),

                new BetType("Cycle Jodi",
                        "#7C3608",
                        R.drawable.jodi_cycle,
                        "16"),

                new BetType("Digit based Jodi",
                        "#C60DD0",
                        R.drawable.jodi_digit,
                        "17")

        ));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recompute the span count for the new configuration.
        if (betGrid != null && betGrid.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) betGrid.getLayoutManager()).setSpanCount(Orient.betSpan(this));
        }
    }

    public void getWallet(String mobile){

        // Hidden again at the end of both callbacks.
        progressBar.setVisibility(View.VISIBLE);
        // This is the same default preferences file as the field; the editor is captured so the
        // callback can persist the balance.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor edit = settings.edit();

        UrlFile.getInstance().getMyApi().getWallet(mobile).enqueue(new Callback<UserLogin>() {
            @Override
            public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                final UserLogin body = response.body();
                if(body != null){
                    final String message = body.getMessage();
                    // The constant-first equals treats a null status as failure without throwing.
                    if("true".equals(body.getStatus())){
                        WalletText.show(textViewWallet, body.getWallet());
                        // Saved so the next onResume can show this balance before its own request
                        // returns.
                        edit.putString("wallet", body.getWallet());
                        edit.apply();
                    } else {
                        // Blank or whitespace-only messages are not shown; on failure, the
                        // displayed balance is left unchanged.
                        if (message != null && !message.trim().isEmpty()) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Response was null", Toast.LENGTH_SHORT).show();
                }
                // Reached on every response path, including the null-body case.
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onFailure(Call<UserLogin> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // ApiError.show reports transport failures, such as no connection or timeouts.
                ApiError.show(SelectJackpotGameActivity.this, t);
            }
        });
    }
}
