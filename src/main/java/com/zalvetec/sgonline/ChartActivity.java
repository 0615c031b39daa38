package com.zalvetec.sgonline;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Chart;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Past results of one market or slot, a row per draw date in chart_rows (inside its vertical
 * scroller). Extras: chart_oid, chart_name, chart_mode ("kg" main market, "ks" starline, "ab"
 * jackpot) and chart_view ("jodi" or "panel"; without it a main market opens jodi, a slot panel).
 */
public class ChartActivity extends ShreeActivity {

    String oid, name, mode, view;
    int subtitle;
    LinearLayout rows, header;
    TextView empty;
    View scroller, progress, toTop, toBottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        oid = getIntent().getStringExtra("chart_oid");
        name = getIntent().getStringExtra("chart_name");
        mode = getIntent().getStringExtra("chart_mode");
        view = getIntent().getStringExtra("chart_view");
        if (mode == null) mode = "kg";
        if (view == null) view = "kg".equals(mode) ? "jodi" : "panel";
        subtitle = "ks".equals(mode) ? R.string.chart_sub_starline
                : "ab".equals(mode) ? R.string.chart_sub_jackpot
                : "panel".equals(view) ? R.string.chart_sub_panel : R.string.chart_sub_jodi;
        ((TextView) findViewById(R.id.chart_title)).setText(name);
        ((TextView) findViewById(R.id.chart_subtitle)).setText(subtitle);
        rows = findViewById(R.id.chart_rows);
        header = findViewById(R.id.chart_header);
        scroller = (View) rows.getParent();
        progress = findViewById(R.id.chart_progress);
        empty = findViewById(R.id.chart_empty);
        toTop = findViewById(R.id.chart_to_top);
        toBottom = findViewById(R.id.chart_to_bottom);

        findViewById(R.id.chart_back).setOnClickListener(new ChartClickListener(this, 0));
        findViewById(R.id.btn_share).setOnClickListener(new ChartClickListener(this, 1));
        empty.setOnClickListener(new ChartClickListener(this, 2));
        toTop.setOnClickListener(v -> scroller.scrollTo(0, 0));
        toBottom.setOnClickListener(v -> scroller.scrollTo(0, rows.getHeight()));
        scroller.setOnScrollChangeListener((v, x, y, ox, oy) -> v.post(new DispatchRunnable(6, this)));
        load();
    }

    /** Asks the backend for the results by date; the grid goes into chart_rows. */
    void load() {
        rows.removeAllViews();
        header.removeAllViews();
        empty.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        UrlFile.getInstance().getMyApi().getChart(oid, mode).enqueue(new Callback<List<Chart>>() {
            @Override
            public void onResponse(Call<List<Chart>> call, Response<List<Chart>> response) {
                show(response.body(), null);
            }

            @Override
            public void onFailure(Call<List<Chart>> call, Throwable t) {
                show(null, t);
            }
        });
    }

    /**
     * A header of column names, then a row per date: the date cell and its result cells (jodi;
     * open pana, jodi, close pana for a panel chart; digit and pana for Starline). Nothing to show,
     * or a failure, shows chart_empty (a tap reloads).
     */
    void show(List<Chart> list, Throwable t) {
        if (isDestroyed()) return;
        progress.setVisibility(View.GONE);
        if (list == null || list.isEmpty()) {
            empty.setText(list == null ? ApiError.message(this, t) : getString(R.string.no_results_recorded_yet));
            empty.setVisibility(View.VISIBLE);
        } else {
            boolean ks = "ks".equals(mode), panel = "kg".equals(mode) && "panel".equals(view);
            header.addView(cell(R.layout.chart_head_cell, header, getString(R.string.dates)), new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.chart_date_col), ViewGroup.LayoutParams.WRAP_CONTENT));
            int[] heads = ks ? new int[]{R.string.nr_label_digit, R.string.nr_label_panna}
                    : panel ? new int[]{R.string.open, R.string.mc_jodi, R.string.close} : new int[]{R.string.mc_jodi};
            for (int h : heads) header.addView(cell(R.layout.chart_head_cell, header, getString(h)), weight());
            for (Chart c : list) {
                LinearLayout row = new LinearLayout(this);
                row.addView(cell(R.layout.chart_date_cell, row, c.getDates()));
                View cells = getLayoutInflater().inflate(ks ? R.layout.chart_cell_ks : R.layout.chart_cell, row, false);
                if (ks) {
                    put(cells, R.id.cell_ks_ank, c.getOdigi());
                    put(cells, R.id.cell_ks_pana, c.getOpan());
                } else {
                    put(cells, R.id.cell_open, panel ? c.getOpan() : null);
                    put(cells, R.id.cell_jodi, (c.getOdigi() == null ? "" : c.getOdigi()) + (c.getCdigi() == null ? "" : c.getCdigi()));
                    put(cells, R.id.cell_close, panel ? c.getCpan() : null);
                }
                row.addView(cells, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, heads.length));
                rows.addView(row);
            }
        }
        scroller.post(new DispatchRunnable(6, this));
    }

    private TextView cell(int layout, ViewGroup parent, String text) {
        TextView v = (TextView) getLayoutInflater().inflate(layout, parent, false);
        v.setText(text);
        return v;
    }

    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /** Shows the text in that cell, or hides the cell for null. */
    private static void put(View cells, int id, String text) {
        TextView v = cells.findViewById(id);
        v.setText(text);
        v.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    static void onBackClick(ChartActivity a, View v) {
        a.finish();
    }

    /** Shares the visible part of the chart with its name and kind. */
    static void onShareClick(ChartActivity a, View v) {
        String text = a.name + " · " + a.getString(a.subtitle);
        ShareCard.share(a, a.scroller, "chart.png", text, a.getString(R.string.chart));
    }

    static void onReloadClick(ChartActivity a, View v) {
        a.load();
    }

    /** "To top" shows while the chart can scroll up, "to bottom" while it can scroll down. */
    static void updateScrollButtons(ChartActivity a) {
        a.toTop.setVisibility(a.scroller.canScrollVertically(-1) ? View.VISIBLE : View.GONE);
        a.toBottom.setVisibility(a.scroller.canScrollVertically(1) ? View.VISIBLE : View.GONE);
    }
}
