/*
 * Handles the version reply for UpdateActivity. An empty or failed reply takes the activity's
 * failure path. A server code not above the installed one toasts and finishes, and a newer code
 * opens UpdateSheet with the APK URL. Replies that arrive after the activity is finishing or
 * destroyed are dropped. The static dismissed entry point closes the activity only when it was
 * opened from chat.
 */
package com.zalvetec.sgonline;

import android.widget.Toast;

import com.zalvetec.sgonline.api.response.GetUPI;
import com.zalvetec.sgonline.update.UpdateSheet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpdateVersionCallback implements Callback<GetUPI> {
    final UpdateActivity activity;
    /**
     * The url extra of the launching intent, possibly null.
     */
    final String legacyUrl;

    public UpdateVersionCallback(UpdateActivity activity, String legacyUrl) {
        this.activity = activity;
        this.legacyUrl = legacyUrl;
    }

    public static void dismissed(UpdateVersionCallback callback) {
        callback.onSheetDismissed();
    }

    private void onSheetDismissed() {
        if (UpdateActivity.isFromChat(activity)) {
            activity.finish();
        }
    }

    @Override // retrofit2.Callback
    public void onResponse(Call<GetUPI> call, Response<GetUPI> response) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            GetUPI body = response.body();
            if (body == null || !"true".equals(body.getStatus())) {
                UpdateActivity.fail(activity);
                return;
            }
            // A null, blank or non-numeric message is caught here and leaves 0; for example, " 57
            // " parses to 57.
            int serverCode = 0;
            try {
                serverCode = Integer.parseInt(body.getMessage().trim());
            } catch (Exception e) {
            }
            // Stays 0 if the package lookup throws.
            int localCode = 0;
            try {
                localCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (Exception e2) {
            }
            // Equal codes count as up to date. For example, server 57 against local 57 toasts and
            // finishes without showing the sheet.
            if (serverCode <= localCode) {
                Toast.makeText(activity, R.string.upd_latest, Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            }
            String apkUrl = body.getApi_limit();
            // A blank server URL is replaced only when the legacy URL is non-null; otherwise the
            // blank value is passed on.
            if ((apkUrl == null || apkUrl.trim().isEmpty()) && this.legacyUrl != null) {
                apkUrl = this.legacyUrl;
            }
            // The fourth argument is true unless the screen was opened from chat.
            UpdateSheet.show(activity, serverCode, apkUrl, body.getApi_sts(), !UpdateActivity.isFromChat(activity), new ActivityCallback(6, activity)).onDismiss(new DispatchRunnable(4, this));
        }
    }

    @Override // retrofit2.Callback
    public void onFailure(Call<GetUPI> call, Throwable t) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Unlike UpdateCheck, a network failure is reported through ApiError and the activity
            // then closes.
            ApiError.show(activity, t);
            activity.finish();
        }
    }
}
