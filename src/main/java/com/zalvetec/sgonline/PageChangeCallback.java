/*
 * Forwards ViewPager2 page selections to OnboardingActivity: each selection posts a repaint of
 * dots and buttons through paintPage, then fires a haptic tick on the pager.
 */
package com.zalvetec.sgonline;

import androidx.viewpager2.widget.ViewPager2;

class PageChangeCallback extends ViewPager2.OnPageChangeCallback {

    final OnboardingActivity activity;

    public PageChangeCallback(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // Repaint the dots from the message queue rather than inline.
        OnboardingActivity.getDots(activity).post(() -> notifyPageSelected(this, position));
        // The tick runs at once, before the posted repaint.
        Haptics.tick(OnboardingActivity.getPager(activity));
    }

    private void paintSelected(int position) {
        OnboardingActivity.paintPage(activity, position);
    }

    /**
     * Static entry used by the posted lambda; it only delegates to paintSelected.
     */
    public static void notifyPageSelected(PageChangeCallback callback, int position) {
        callback.paintSelected(position);
    }
}
