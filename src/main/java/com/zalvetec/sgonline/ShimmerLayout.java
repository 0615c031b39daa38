package com.zalvetec.sgonline;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * The skeleton placeholder shown while a list loads: its children are the grey bars of the rows to
 * come, and a light band sweeps across them while the layout is on screen (not with motion off).
 */
public class ShimmerLayout extends FrameLayout {
    private final Paint band = new Paint();
    private final ValueAnimator sweep = ValueAnimator.ofFloat(-0.5f, 1.5f);

    public ShimmerLayout(Context context) {
        this(context, null);
    }

    public ShimmerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The band only lights the bars: it is drawn over them with SRC_ATOP in a layer of its own.
        band.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        sweep.setDuration(1300);
        sweep.setRepeatCount(ValueAnimator.INFINITE);
        sweep.addUpdateListener(a -> invalidate());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!sweep.isRunning() || getWidth() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.dispatchDraw(canvas);
        float w = getWidth(), x = w * (Float) sweep.getAnimatedValue();
        int light = ContextCompat.getColor(getContext(), R.color.ds_shimmer_highlight);
        band.setShader(new LinearGradient(x - w / 3, 0, x + w / 3, 0,
                new int[]{light & 0x00FFFFFF, light, light & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, getHeight(), band);
        canvas.restoreToCount(layer);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncSweep();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncSweep();
    }

    @Override
    protected void onDetachedFromWindow() {
        sweep.cancel();
        super.onDetachedFromWindow();
    }

    /** Runs the sweep only while the skeleton is shown. */
    private void syncSweep() {
        if (sweep == null) return; // a call from the View constructor, before the fields are set
        boolean run = isAttachedToWindow() && isShown() && Motion.enabled(getContext());
        if (run && !sweep.isStarted()) sweep.start();
        else if (!run && sweep.isStarted()) sweep.cancel();
        invalidate();
    }
}
