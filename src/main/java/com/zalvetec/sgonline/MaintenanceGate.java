package com.zalvetec.sgonline;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import okhttp3.Response;

/** Server-side maintenance switch. A call may get 503 + the X-Maintenance header; trigger() then shows
 *  the full-screen notice no matter which screen is running. `shown` guards re-entry so one episode
 *  shows the notice once. */
public final class MaintenanceGate {
    private MaintenanceGate() {}
    /**
     * Only reset when no app context exists, so once shown, later triggers are ignored for the
     * life of the process.
     */
    private static volatile boolean shown = false;
    /**
     * Sticky: once set it stays true, and it is read when the notice starts.
     */
    public static volatile boolean blocked = false;

    static void startMaintenanceActivity(Context ctx, String message) {
        Intent i = new Intent(ctx, MaintenanceActivity.class);
        i.putExtra("message", message);
        i.putExtra("blocked", MaintenanceGate.blocked); // from the X-Blocked header
        // NEW_TASK is needed when starting from the application context. CLEAR_TASK removes every
        // other screen, so there is nothing to go back to.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    /**
     * True for a 503 response carrying X-Maintenance: 1.
     */
    public static boolean isMaintenance(Response resp) {
        return resp != null && resp.code() == 503 && "1".equals(resp.header("X-Maintenance"));
    }

    public static void trigger(Response resp) {
        if (resp != null && "1".equals(resp.header("X-Blocked"))) blocked = true;
        String message = "";
        // A null resp or a bad body is caught and leaves "", and the notice then shows its default
        // text.
        try { message = new JSONObject(resp.body().string()).optString("message", ""); } catch (Exception ignored) { }
        trigger(message); // guard lives in trigger(String) only
    }

    /**
     * Same takeover from a non-HTTP source. Shown-guard included — one episode, one screen.
     */
    public static synchronized void trigger(String message) {
        if (shown) return;
        shown = true;
        Context app = SgApplication.get();
        if (app == null) {
            // Reset so a later trigger can try again once the application is available.
            shown = false;
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> startMaintenanceActivity(app, message));
    }
}
