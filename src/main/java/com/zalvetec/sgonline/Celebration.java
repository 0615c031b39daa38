/*
 * Plays one-shot Lottie animations, either in an overlay view built for the purpose or in a view
 * the caller already has, and skips motion when Motion.enabled says so. burst lays a new animation
 * view over the activity's content root, plays it once and posts its removal when the animator
 * ends or is cancelled. playOnce loads an animation into a given view and, with motion off, shows
 * its last frame instead of playing.
 */
package com.zalvetec.sgonline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

public final class Celebration {

    private Celebration() {}

    /**
     * Plays {@code animation} once over the activity's whole content view and removes the
     * animation view when it ends or is cancelled. Returns false when nothing was played.
     */
    public static boolean burst(Activity host, int animation) {
        // A finishing or destroyed activity, or motion turned off, means no overlay is added and
        // the caller gets false.
        if (host == null || host.isFinishing() || host.isDestroyed() || !Motion.enabled(host)) {
            return false;
        }
        View content = host.findViewById(android.R.id.content);
        // The overlay must be added as a child, so a content view that is not a ViewGroup ends the
        // call with false.
        if (!(content instanceof ViewGroup)) {
            return false;
        }
        final ViewGroup root = (ViewGroup) content;
        final LottieAnimationView cloud = new LottieAnimationView(host);
        // The overlay takes no touches, focus or accessibility focus, so the screen beneath stays
        // usable while it plays.
        cloud.setClickable(false);
        cloud.setFocusable(false);
        cloud.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cloud.setElevation(24 * host.getResources().getDisplayMetrics().density);
        cloud.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cloud.setRepeatCount(0);
        // A resource that fails to load returns false before the view is attached, so nothing is
        // left in the layout.
        try {
            cloud.setAnimation(animation);
        } catch (Exception e) {
            return false;
        }
        cloud.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        remove(root, cloud);
                    }

                    @Override public void onAnimationCancel(Animator animation) {
                        remove(root, cloud);
                    }
                });
        root.addView(cloud, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cloud.playAnimation();
        return true;
    }

    // Removal is posted so it does not happen inside the animator's own callback.
    private static void remove(ViewGroup host, View v) {
        host.post(() -> removeNow(host, v));
    }

    static void removeNow(ViewGroup host, View v) {
        host.removeView(v);
    }

    public static void playOnce(LottieAnimationView v, int animation) {
        if (v == null) {
            return;
        }
        try {
            v.setAnimation(animation);
        } catch (Exception e) {
            // On a load failure the view is hidden rather than left blank.
            v.setVisibility(View.GONE);
            return;
        }
        v.setRepeatCount(0);
        if (Motion.enabled(v.getContext())) {
            v.setProgress(0f);
            v.playAnimation();
        } else {
            // With motion off the view jumps straight to its final frame.
            v.setProgress(1f);
        }
    }
}
