package com.zalvetec.sgonline.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetec.sgonline.R;

/**
 * Profile action rows all inflate the row_profile_action layout; this helper owns the tint
 * palette and the badge handling.
 */
final class ActionRow {

    // Opaque ARGB tints.
    static final int NAVY = 0xFF003484;
    /**
     * Every tint has alpha FF; add() replaces that alpha for the icon background.
     */
    static final int GOLD = 0xFFC9A227;
    static final int DEEP_NAVY = 0xFF002F76;
    static final int BLUE = 0xFF3D7BE0;
    static final int COBALT = 0xFF174B9B;
    static final int PURPLE = 0xFF8E5CD9;
    static final int GREEN = 0xFF2E9E5B;
    static final int SLATE = 0xFF7B879C;

    /** For callers that rotate tints across rows. */
    static final int[] TINTS = {NAVY, GOLD, DEEP_NAVY, BLUE, COBALT, PURPLE, GREEN, SLATE};

    private ActionRow() {
    }

    /**
     * Inflates a row into {@code container}, wires {@code onClick}, and
     * returns the row so a caller-managed badge can be attached later ({@link #badge}).
     */
    public static View add(ViewGroup container, int iconRes, int tint, CharSequence label, View.OnClickListener onClick) {
        View row = LayoutInflater.from(container.getContext())
                .inflate(R.layout.row_profile_action, container, false);

        ImageView icon = row.findViewById(R.id.pa_icon);
        icon.setImageResource(iconRes);
        icon.setColorFilter(tint);
        // The icon background is re-tinted with the same colour at low alpha.
        icon.setBackground(icon.getBackground().mutate());
        icon.getBackground().setColorFilter(
                new PorterDuffColorFilter((tint & 0x00FFFFFF) | 0x26000000, PorterDuff.Mode.SRC_IN));

        ((TextView) row.findViewById(R.id.pa_label)).setText(label);
        row.setOnClickListener(onClick);

        container.addView(row);
        return row;
    }

    /** Badge: hidden at zero, 99+ ceiling. */
    public static void badge(View row, int count) {
        // A null row or a row without pa_badge is ignored.
        if (row == null) {
            return;
        }
        TextView badge = row.findViewById(R.id.pa_badge);
        if (badge == null) {
            return;
        }
        // Zero or negative counts hide the badge; e.g. 150 shows "99+".
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
    }
}
