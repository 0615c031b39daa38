/*
 * Puts the daily check-in card on its own screen, using the mobile number and session id saved in
 * default preferences under "umob" and "usessid". One CheckinListener is registered both as the
 * pull-to-refresh listener and as the card's listener, so swipes and credited claims reach the
 * same object. Toolbar insets are passed to InsetsListener and applied through
 * ReferralActivity.applyTopInset.
 */
package com.zalvetec.sgonline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvetec.sgonline.api.response.CheckinStatus;

/** Daily check-in: the check-in card on its own screen; pull to refresh. */
public class CheckinActivity extends ShreeActivity {

    private CheckinCard card;
    private SwipeRefreshLayout swipe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        Toolbar toolbar = findViewById(R.id.toolbar_checkin);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The toolbar's layout height is read once here, before any insets are applied.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new InsetsListener(toolbar.getLayoutParams().height, 0));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        CheckinListener listener = new CheckinListener(this);
        swipe = findViewById(R.id.checkin_swipe);
        swipe.setOnRefreshListener(listener);
        // Missing preferences become empty strings, and CheckinCard.load returns without a request
        // when either one is empty.
        card = CheckinCard.attach(this, findViewById(android.R.id.content), p.getString("umob", ""), p.getString("usessid", ""));
        if (card != null) {
            card.listener(listener);
            // Passing true asks for the credited days too, so the history list fills.
            card.load(true);
        }
    }

    static WindowInsetsCompat applyInsets(int toolbarHeight, View v, WindowInsetsCompat insets) {
        return ReferralActivity.applyTopInset(toolbarHeight, v, insets);
    }

    /** The card has the new status; the pull-to-refresh spinner can stop. */
    static void onCheckinClaimed(CheckinActivity a, CheckinStatus s) {
        a.swipe.setRefreshing(false);
    }

    /** The card reloads by itself; the spinner only marks the pull. */
    static void onSwipeRefresh(CheckinActivity a) {
        if (a.card != null) a.card.load(true);
        // The spinner stops at once rather than when the reply arrives; the card rebinds itself
        // when the status comes back.
        a.swipe.setRefreshing(false);
    }
}
