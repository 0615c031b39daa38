/*
 * Runs a swipeable intro, one page per PAGES row, with indicator dots, a Next button that becomes
 * Get started on the last page, and a Skip button. PageAdapter binds PAGES rows into pages, and
 * PageChangeCallback repaints dots and buttons through paintPage whenever a page is selected.
 * Leaving by Skip or by the last Next marks onboarding done and opens Login, carrying deep-link
 * data from the launching intent. Back steps to the previous page, and on the first page hands off
 * to the default back handling.
 */
package com.zalvetec.sgonline;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class OnboardingActivity extends ShreeActivity {

    /**
     * Each row holds a drawable, a title string and a body string, in page order; the row count
     * sets the page count, the dot count and which page is last.
     */
    private static final int[][] PAGES = {
            {R.drawable.ill_onb_markets, R.string.ob_title_1, R.string.ob_body_1},
            {R.drawable.ill_onb_upi,      R.string.ob_title_2, R.string.ob_body_2},
            {R.drawable.ill_onb_withdraw, R.string.ob_title_3, R.string.ob_body_3},
    };

    private ViewPager2 pager;
    private LinearLayout dots;
    private TextView next, skip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Night mode is read from the UI mode bits, and match gets true only outside night mode.
        boolean darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        SystemBars.match(this, R.color.ob_bg, !darkMode);

        // Pad the root by the system window insets.
        View root = findViewById(R.id.ob_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, OnboardingActivity::applyPadding);

        pager = findViewById(R.id.ob_pager);
        dots = findViewById(R.id.ob_dots);
        next = findViewById(R.id.ob_next);
        skip = findViewById(R.id.ob_skip);

        pager.setAdapter(new PageAdapter());
        // Register the page-change callback with the pager.
        pager.registerOnPageChangeCallback(new PageChangeCallback(this));

        // Dots must exist before paint(0), since paint only styles the children already in the
        // row.
        buildDots();
        paint(0);

        next.setOnClickListener(this::advance);
        skip.setOnClickListener(this::skipOnboarding);

        // On the first page the callback disables itself and re-dispatches, so the next handler
        // (normally finishing the activity) runs; it stays disabled afterwards.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                int p = pager.getCurrentItem();
                if (p > 0) {
                    pager.setCurrentItem(p - 1, Motion.enabled(OnboardingActivity.this));
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    /**
     * With three pages, taps on pages 0 and 1 move forward and a tap on page 2 confirms and
     * leaves.
     */
    void advance(View v) {
        int p = pager.getCurrentItem();
        if (p < PAGES.length - 1) {
            pager.setCurrentItem(p + 1, Motion.enabled(this));
        } else {
            Haptics.confirm(v);
            finishOnboarding();
        }
    }

    /**
     * Set by the first finishOnboarding call, so a quick Next plus Skip cannot start Login twice.
     */
    private boolean leaving = false;

    /**
     * Mark onboarding done and hand off to {@link Login}. Idempotent: only the
     * first call launches Login.
     */
    private void finishOnboarding() {
        if (leaving) return;
        leaving = true;
        Onboarding.markDone(this);
        startActivity(DeepLinks.carry(getIntent(), new Intent(this, Login.class)));
        finish();
        // Cross-dissolve into Login.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    void skipOnboarding(View v) {
        finishOnboarding();
    }

    /**
     * The active dot is 24dp wide and the others 8dp; at density 2.0 that is 48px and 16px.
     * mutate() keeps each dot's tint from spreading through the drawable state shared by other
     * dots.
     */
    private void paint(int position) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            boolean active = (i == position);
            ViewGroup.LayoutParams lp = dot.getLayoutParams();
            lp.width = (int) ((active ? 24 : 8) * density);
            dot.setLayoutParams(lp);
            dot.requestLayout(); // re-measure with the new width
            dot.getBackground().mutate().setTint(
                    ContextCompat.getColor(this, active ? R.color.ob_dot_on : R.color.ob_dot));
        }
        // Skip becomes INVISIBLE rather than GONE, so it keeps its space and the layout does not
        // shift; the description reads position+1 of the page count, e.g. 1 of 3 for position 0.
        boolean last = position == PAGES.length - 1;
        next.setText(last ? R.string.ob_get_started : R.string.ob_next);
        skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        dots.setContentDescription(getString(R.string.ob_page_of, position + 1, PAGES.length));
    }

    /** Builds one indicator dot per page. */
    private void buildDots() {
        // Clearing first keeps a repeated call from doubling the dots; each dot starts as an 8dp
        // square with a 6dp end margin.
        dots.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (8 * density);
        int margin = (int) (6 * density);
        for (int i = 0; i < PAGES.length; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(margin);
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(R.drawable.ob_dot);
            dots.addView(dot);
        }
    }

    static WindowInsetsCompat applyPadding(View v, WindowInsetsCompat insets) {
        // Asking for both types together gives the larger inset on each side, so content clears
        // both the bars and any cutout.
        Insets g = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(g.left, g.top, g.right, g.bottom);
        // The root is inset-padded; consume the insets so no descendant re-adds them.
        return WindowInsetsCompat.CONSUMED;
    }

    // Accessors for PageChangeCallback.
    public static LinearLayout getDots(OnboardingActivity activity) {
        return activity.dots;
    }

    public static ViewPager2 getPager(OnboardingActivity activity) {
        return activity.pager;
    }

    public static void paintPage(OnboardingActivity activity, int position) {
        activity.paint(position);
    }

    /**
     * Private constructor, so only this activity creates it; positions index PAGES directly, and
     * getItemCount keeps them in range.
     */
    public static final class PageAdapter extends RecyclerView.Adapter<PageAdapter.Holder> {

        public static final class Holder extends RecyclerView.ViewHolder {
            final ImageView art;
            final TextView title, body;

            public Holder(View v) {
                super(v);
                art = v.findViewById(R.id.ob_art);
                title = v.findViewById(R.id.ob_title);
                body = v.findViewById(R.id.ob_body);
            }
        }

        private PageAdapter() { }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_onboarding_page, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int position) {
            int[] page = PAGES[position];
            h.art.setImageResource(page[0]);
            h.title.setText(page[1]);
            h.body.setText(page[2]);
        }

        @Override
        public int getItemCount() {
            return PAGES.length;
        }
    }
}
