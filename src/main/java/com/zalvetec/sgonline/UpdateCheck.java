/*
 * Runs a manual update check from any activity. It first toasts that checking has begun, then
 * queries the server version with the device id and developer-options flag and compares the
 * returned build with the installed versionCode. A higher server build opens UpdateSheet;
 * otherwise a toast shows the installed versionName. A bad reply or a network failure shows a
 * failure toast. Both callbacks return early once the activity is finishing or destroyed, so no UI
 * is touched after that.
 */
package com.zalvetec.sgonline;

import android.app.Activity;
import android.widget.Toast;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.GetUPI;
import com.zalvetec.sgonline.update.UpdateSheet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UpdateCheck {

    private UpdateCheck() {
    }

    public static void run(Activity activity) {
        // A null or finishing activity gets neither the toast nor the request.
        if (activity == null || activity.isFinishing()) return;
        Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show();

        UrlFile.getInstance().getMyApi().getVer(DevGate.deviceId(activity),
                DevGate.devOptionsOn(activity) ? "1" : "0")
                .enqueue(new Callback<GetUPI>() {
                    @Override
                    public void onResponse(Call<GetUPI> call,
                            Response<GetUPI> response) {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        GetUPI body = response.body();
                        // Retrofit gives a null body for non-2xx replies, so HTTP errors land
                        // here. Any status other than the exact string "true" is treated the same
                        // way.
                        if (body == null || !"true".equals(body.getStatus())) {
                            showFailure(activity);
                            return;
                        }
                        // A missing, blank or non-numeric message leaves 0, which no positive
                        // installed code is below. For example, " 42 " trims to 42, and with an
                        // installed code of 40 the sheet is shown.
                        int serverBuild = 0;
                        try {
                            serverBuild = Integer.parseInt(body.getMessage() == null ? ""
                                    : body.getMessage().trim());
                        } catch (NumberFormatException ignore) {
                        }
                        if (serverBuild > versionCode(activity)) {
                            UpdateSheet.show(activity, serverBuild, body.getApi_limit(), body.getApi_sts(),
                                    false, null);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.update_latest,
                                    versionName(activity)), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<GetUPI> call, Throwable error) {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        showFailure(activity);
                    }
                });
    }

    /**
     * Returns an empty string instead of throwing when the lookup fails or the name is unset, so
     * the result can be formatted straight into the message.
     */
    public static String versionName(Activity activity) {
        try {
            String name = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Reads the int versionCode field, which is deprecated from API 28. On failure it returns 0,
     * which makes any positive server build look newer.
     */
    public static int versionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception ignore) {
            return 0;
        }
    }

    private static void showFailure(Activity activity) {
        Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
    }
}
