package com.zalvetec.sgonline;

import android.widget.TextView;

import com.zalvetec.sgonline.fragments.GamesFragment;

/** Wallet balance as the user should see it, formatted through
 *  {@link GamesFragment#rupees}. The cached value stays numeric. */
public final class WalletText {

    private WalletText() {
    }

    /** Raw numeric balance out of the formatted widget text: only digits, dots and
     *  minus signs are kept. */
    public static String raw(TextView v) {
        // Example: "₹ 1,234.50" gives "1234.50". A minus sign survives for negative balances.
        return v.getText().toString().replaceAll("[^0-9.\\-]", "");
    }

    public static void show(TextView v, String raw) {
        if (v == null) return;
        // A null or blank balance clears the view instead of being formatted.
        v.setText(raw == null || raw.trim().isEmpty() ? "" : GamesFragment.rupees(raw));
    }
}
