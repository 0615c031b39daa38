/*
 * Fetches the game list once on creation and keeps only entries whose id PermissionsCache allows.
 * Each kept game is flattened into a string array, and the rows go to AdptDKgGames in a vertical
 * RecyclerView. Network failures are passed to ApiError.show. The logout icon opens Login and
 * finishes every activity in the task.
 */
package com.zalvetec.sgonline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.adapters.AdptDKgGames;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.KgGames;

import java.util.ArrayList;
import java.util.List;

public class MainDActivity extends ShreeActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Overwritten for each game inside the response loop, so after the loop they hold the last
     * allowed game.
     */
    private String marketId, gameName, openTime, closeTime, openPanna, openDigit, closePanna, closeDigit;
    ImageView imageViewLogout;
    /**
     * The list handed straight to the adapter; it is emptied in onCreate before the request is
     * made.
     */
    private final List<String[]> rows = new ArrayList<>();
    List<KgGames> gameslist = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_dactivity);

        imageViewLogout = findViewById(R.id.actdlogout);
        imageViewLogout.setOnClickListener(this::logout);
        rows.clear();

        UrlFile.getInstance().getMyApi().getKgGames().enqueue(new Callback<List<KgGames>>() {
                    @Override
                    public void onResponse(final Call<List<KgGames>> call, final Response<List<KgGames>> response) {
                        // A null body, which Retrofit returns for non-2xx responses, skips the
                        // list setup entirely and reports no error.
                        gameslist = response.body();
                        if (gameslist != null) {

                            for (int i = 0; i < gameslist.size(); i++) {
                                // Games that PermissionsCache rejects get no row at all.
                                if (!PermissionsCache.marketAllowed(gameslist.get(i).getId())) continue;
                                marketId = gameslist.get(i).getId();
                                gameName = gameslist.get(i).getGmnm();
                                openTime = gameslist.get(i).getGotym();
                                closeTime = gameslist.get(i).getGctym();
                                openPanna = gameslist.get(i).getOpan();
                                openDigit = gameslist.get(i).getOdigi();
                                closePanna = gameslist.get(i).getCpan();
                                closeDigit = gameslist.get(i).getCdigi();

                                // Rows are positional: status, name, open time, close time, open
                                // panna, open digit, close panna, close digit. Any reader must
                                // index them in this order.
                                rows.add(new String[]{gameslist.get(i).getNow(), gameName, openTime, closeTime, openPanna, openDigit, closePanna, closeDigit});

                            }
                            // The recycler is set up only after a non-null response, so until then
                            // it has no adapter.
                            RecyclerView recycler = findViewById(R.id.demoRecycler);
                            recycler.setNestedScrollingEnabled(false);
                            recycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                            if(getApplicationContext()!=null)
                                recycler.setAdapter(new AdptDKgGames(getApplicationContext(), rows));

                        }
                    }

                    @Override
                    public void onFailure(final Call<List<KgGames>> call, final Throwable t) {
                        ApiError.show(MainDActivity.this, t);
                    }
                });
    }


    @Override
    public void onRefresh() {

    }

    private void logout(View v) {
        startActivity(new Intent(getApplicationContext(), Login.class));
        // finishAffinity closes every activity in this task, so pressing back from Login does not
        // return into the app.
        finishAffinity();
    }
}
