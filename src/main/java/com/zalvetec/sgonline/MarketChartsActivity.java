/*
 * Wraps the market charts fragment in a screen with its own toolbar and fits both to the system
 * bars. onCreate inflates the layout, makes the toolbar's navigation button close the screen and
 * registers two inset listeners. The toolbar takes the status-bar inset as extra top padding and
 * height, and the fragment host takes the navigation-bar inset as bottom padding. The fragment is
 * added only on first creation.
 */
package com.zalvetec.sgonline;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalvetec.sgonline.fragments.MarketChartsFragment;

/**
 * Standalone Market Charts screen: an app-bar host around {@link MarketChartsFragment}, which owns the
 * content. The toolbar is padded below the status bar and the content kept above the navigation bar.
 */
public class MarketChartsActivity extends ShreeActivity {

    /**
     * The height is rebuilt from the fixed base each time, so repeated inset passes never stack: a
     * base of 56 px with a 24 px status bar gives 80 px on every pass.
     */
    static WindowInsetsCompat applyTopInsets(int toolbarHeight, View toolbar, WindowInsetsCompat insets) {
        int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        toolbar.setPadding(toolbar.getPaddingLeft(), top, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = toolbarHeight + top;
        toolbar.setLayoutParams(lp);
        return insets;
    }

    static WindowInsetsCompat applyBottomInsets(View scroll, WindowInsetsCompat insets) {
        // This sets all four paddings, so any left, top or right padding from the layout is
        // cleared to zero.
        scroll.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom); // keep the content above the navigation bar
        return insets;
    }

    private static void onToolbarNavigate(MarketChartsActivity activity, View v) {
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_charts);
        Toolbar toolbar = findViewById(R.id.toolbar_mc);
        toolbar.setNavigationOnClickListener(v -> onToolbarNavigate(this, v));
        // This is read before any listener runs, so it stays the layout's own height and serves as
        // the base for every inset pass.
        final int barHeight = toolbar.getLayoutParams().height;
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat in) {
                return applyTopInsets(barHeight, v, in);
            }
        });
        ViewCompat.requestApplyInsets(toolbar); // ask for insets now so the listener runs
        View fragHost = findViewById(R.id.mc_host);
        ViewCompat.setOnApplyWindowInsetsListener(fragHost, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat in) {
                return applyBottomInsets(v, in);
            }
        });
        // After recreation the fragment manager restores the earlier fragment, so adding a new one
        // here would create a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mc_host, new MarketChartsFragment())
                    .commit();
    }
}
