/*
 * Adapts two callbacks to static methods on CheckinActivity: a claimed check-in card passes its
 * status along, and a swipe-to-refresh gesture asks the activity to refresh.
 */
package com.zalvetec.sgonline;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvetec.sgonline.api.response.CheckinStatus;

/** Forwards check-in card and swipe-refresh callbacks to {@link CheckinActivity}. */
public final class CheckinListener implements CheckinCard.Listener, SwipeRefreshLayout.OnRefreshListener {
    public final CheckinActivity activity;
    public CheckinListener(CheckinActivity activity) { this.activity = activity; }
    @Override public void onClaimed(CheckinStatus s) { CheckinActivity.onCheckinClaimed(activity, s); }

    @Override public void onRefresh() { CheckinActivity.onSwipeRefresh(activity); }
}
