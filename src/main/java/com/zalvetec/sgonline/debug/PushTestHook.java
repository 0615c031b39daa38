package com.zalvetec.sgonline.debug;

import android.content.Context;

/** Push test hook; this variant does nothing. */
public final class PushTestHook {
    private PushTestHook() {
    }

    /**
     * Has no effect, so callers can invoke it unconditionally.
     */
    public static void install(Context context) {
    }
}
