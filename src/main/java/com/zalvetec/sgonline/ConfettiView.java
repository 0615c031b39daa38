package com.zalvetec.sgonline;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/** Confetti over a popup: {@link #start()} drops a burst of coloured pieces, {@link #stop()} clears them. */
public class ConfettiView extends View {
    private static final int PIECES = 90;
    private static final long DURATION = 3500;
    private static final int[] COLORS = {0xFFFFC107, 0xFFE91E63, 0xFF4CAF50, 0xFF2196F3, 0xFFFF5722, 0xFF9C27B0};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /** Per piece: start x, start y, drift, fall speed, spin (fractions of the view size per second). */
    private final float[][] pieces = new float[PIECES][5];
    private ValueAnimator clock;

    public ConfettiView(Context context) {
        this(context, null);
    }

    public ConfettiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts a new burst; nothing happens before layout or with motion off. */
    public void start() {
        stop();
        if (getWidth() == 0 || getHeight() == 0 || !Motion.enabled(getContext())) return;
        for (float[] p : pieces) {
            p[0] = random.nextFloat();
            p[1] = -random.nextFloat() * 0.6f;
            p[2] = (random.nextFloat() - 0.5f) * 0.3f;
            p[3] = 0.25f + random.nextFloat() * 0.35f;
            p[4] = (random.nextFloat() - 0.5f) * 720f;
        }
        clock = ValueAnimator.ofFloat(0f, DURATION / 1000f);
        clock.setDuration(DURATION);
        clock.addUpdateListener(a -> invalidate());
        clock.start();
    }

    /** Ends the burst and clears the pieces. */
    public void stop() {
        if (clock != null) clock.cancel();
        clock = null;
        invalidate();
    }

    private boolean isRunning() {
        return clock != null && clock.isRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isRunning()) return;
        float t = (Float) clock.getAnimatedValue(), w = getWidth(), h = getHeight();
        float size = 8 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < PIECES; i++) {
            float[] p = pieces[i];
            float x = (p[0] + p[2] * t) * w, y = (p[1] + p[3] * t) * h;
            if (y < -size || y > h + size) continue;
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.save();
            canvas.rotate(p[4] * t, x, y);
            canvas.drawRect(x - size / 2, y - size / 4, x + size / 2, y + size / 4, paint);
            canvas.restore();
        }
    }
}
