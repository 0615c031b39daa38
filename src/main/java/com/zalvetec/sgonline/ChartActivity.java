package com.zalvetec.sgonline;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Past results of one market or slot, a row per draw date in chart_rows (inside its vertical
 * scroller). Extras: chart_oid, chart_name, chart_mode ("kg" main market, "ks" starline, "ab"
 * jackpot) and chart_view ("jodi" or "panel"; without it a main market opens jodi, a slot panel).
 */
public class ChartActivity extends ShreeActivity {

    String oid, name, mode, view;
    int subtitle;
    LinearLayout rows;
    View scroller, progress, empty, toTop, toBottom;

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

    /** Clears the grid; no results source is wired yet, so the empty state shows (a tap reloads). */
    void load() {
        rows.removeAllViews();
        progress.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        scroller.post(new DispatchRunnable(6, this));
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
