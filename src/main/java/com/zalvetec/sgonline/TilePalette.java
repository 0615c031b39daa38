/*
 * Derives two tones from one colour by linear RGB blending: a light background toward white and a
 * dark text tone toward black. It then applies them to a card tile.
 */
package com.zalvetec.sgonline;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/** Shared helpers that derive readable tones from a hex colour. */
public final class TilePalette {

    private TilePalette() {
    }

    /**
     * Interpolates each channel separately and drops alpha, since Color.rgb gives an opaque
     * result. For example, red 200 toward black at 0.55 gives round(200 - 200 * 0.55) = 90.
     */
    private static int blend(int from, int to, float amount) {
        int red = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount);
        int green = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount);
        int blue = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount);
        return Color.rgb(red, green, blue);
    }

    public static int ink(int color) {
        return blend(color, Color.BLACK, 0.55f);
    }

    public static void paint(CardView card, ImageView icon, TextView title, String hex,
            boolean tintIcon) {
        final int color;
        try {
            // An unparsable hex returns before anything is painted, leaving the card, title and
            // icon as they were.
            color = Color.parseColor(hex);
        } catch (Exception ignore) {
            return;
        }
        card.setCardBackgroundColor(soft(color));
        title.setTextColor(ink(color));
        if (tintIcon) {
            icon.setColorFilter(ink(color));
        } else {
            icon.clearColorFilter();
        }
    }

    public static int soft(int color) {
        // Moves 58% of the way to white. For example, channel 100 becomes round(100 + 155 * 0.58)
        // = round(189.9) = 190.
        return blend(color, Color.WHITE, 0.58f);
    }
}
