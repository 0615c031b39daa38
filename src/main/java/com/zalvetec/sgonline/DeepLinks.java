package com.zalvetec.sgonline;

import android.content.Intent;

/** Hands a notification or widget deep link (extras "open" and "market", and the data) on to the next screen. */
public final class DeepLinks {

    private DeepLinks() { }

    public static Intent carry(Intent from, Intent to) {
        if (from == null) return to;
        for (String key : new String[] {"open", "market"})
            if (from.hasExtra(key)) to.putExtra(key, from.getStringExtra(key));
        if (from.getData() != null) to.setData(from.getData());
        return to;
    }
}
