/*
 * Fetches the rate list once per view and splits it into three lists by game code, each shown in
 * its own RecyclerView. GAMES and LISTS are parallel arrays: index i pairs a game code with a view
 * id. rows and adapters are filled in that same index order in onCreateView, so a response finds
 * the list for a game by the game's position in GAMES.
 */
package com.zalvetec.sgonline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.adapters.AdapterRateKg;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Rate;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Rate chart: what each bet type pays, for main markets, Starline and Jackpot. */
public class RateFragment extends Fragment {

    /**
     * Index i here matches index i of LISTS; adding a game needs an entry in both arrays.
     */
    static final String[] GAMES = {"kg", "ks", "ab"};
    static final int[] LISTS = {R.id.kgamesRateRecycler, R.id.kgamesStarRecycler, R.id.kgamesJackpotRecycler};

    // Positional rows in AdapterRateKg's column order, one list per game.
    final List<List<String[]>> rows = new ArrayList<>();
    final List<AdapterRateKg> adapters = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rate, container, false);
        for (int i = 0; i < LISTS.length; i++) {
            rows.add(new ArrayList<>());
            // Each adapter keeps the list it was given, so adding to rows.get(i) later and then
            // notifying is enough to show new rows.
            adapters.add(new AdapterRateKg(getContext(), rows.get(i)));
            RecyclerView rv = v.findViewById(LISTS[i]);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            rv.setAdapter(adapters.get(i));
        }
        UrlFile.getInstance().getMyApi().getRates().enqueue(new Callback<List<Rate>>() {
            @Override
            public void onResponse(Call<List<Rate>> call, Response<List<Rate>> response) {
                // A missing body ends silently, leaving all three lists empty.
                if (!isAdded() || response.body() == null) return;
                for (Rate r : response.body()) {
                    for (int i = 0; i < GAMES.length; i++) {
                        // A rate whose game is none of the three codes is dropped; since the codes
                        // differ, a rate lands in at most one list.
                        if (GAMES[i].equals(r.getGame())) rows.get(i).add(new String[]{r.getCodes(), r.getName(), r.getRate()});
                    }
                }
                // All three adapters are refreshed because the loop above can add to any of them.
                for (AdapterRateKg a : adapters) a.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<Rate>> call, Throwable t) {
                // A failure only shows a short toast; the lists stay as they were.
                if (isAdded()) Toast.makeText(getContext(), ApiError.message(getContext(), t), Toast.LENGTH_SHORT).show();
            }
        });
        return v;
    }
}
