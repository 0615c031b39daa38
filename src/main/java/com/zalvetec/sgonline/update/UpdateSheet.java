/*
 * Presents an available update and drives both the download and the install from one primary
 * button. The constructor fills in the version and notes and wires both buttons. download streams
 * the body on a background thread into cache/update.apk and posts a percentage only when it
 * changes. finished then either turns the primary button into Install and opens the installer at
 * once, or turns it into Retry, which still downloads. If the install intent cannot be started, a
 * manual-install message is shown instead.
 */
package com.zalvetec.sgonline.update;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvetec.sgonline.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Bottom sheet offering a newer build (layout sheet_update): downloads the APK from the server's
 * URL into the app's cache and hands it to the system installer through the app's FileProvider
 * ("&lt;package&gt;.fileprovider"). A mandatory sheet cannot be dismissed; its second button exits
 * through {@link OnExit}.
 */
public final class UpdateSheet {

    public interface OnExit {
        void exit();
    }

    private final Activity activity;
    private final BottomSheetDialog dialog;
    private final String apkUrl;
    private final File apk;
    private final TextView status;
    private final ProgressBar progress;
    private final Button primary;

    private UpdateSheet(Activity a, int serverVersionCode, String apkUrl, String notes, boolean mandatory, OnExit onExit) {
        activity = a;
        this.apkUrl = apkUrl;
        // The same file name every time, so a retry or a later sheet overwrites the previous
        // download.
        apk = new File(a.getCacheDir(), "update.apk");
        dialog = new BottomSheetDialog(a);
        dialog.setContentView(R.layout.sheet_update);
        // A mandatory sheet ignores back and outside taps, so only its buttons close it.
        dialog.setCancelable(!mandatory);
        ((TextView) dialog.findViewById(R.id.upd_version)).setText(a.getString(R.string.upd_version, String.valueOf(serverVersionCode)));
        ((TextView) dialog.findViewById(R.id.upd_notes)).setText(notes == null || notes.trim().isEmpty()
                ? a.getString(R.string.upd_default_notes) : notes);
        status = dialog.findViewById(R.id.upd_status);
        progress = dialog.findViewById(R.id.upd_progress);
        primary = dialog.findViewById(R.id.upd_primary);
        primary.setOnClickListener(v -> download());
        Button secondary = dialog.findViewById(R.id.upd_secondary);
        secondary.setText(mandatory ? R.string.upd_exit : R.string.upd_later);
        secondary.setOnClickListener(v -> {
            dialog.dismiss();
            // onExit may be null; a sheet that is not mandatory never calls it.
            if (mandatory && onExit != null) onExit.exit();
        });
    }

    /** @param notes the release notes; blank shows the default notes. */
    public static UpdateSheet show(Activity a, int serverVersionCode, String apkUrl, String notes, boolean mandatory, OnExit onExit) {
        UpdateSheet sheet = new UpdateSheet(a, serverVersionCode, apkUrl, notes, mandatory, onExit);
        sheet.dialog.show();
        return sheet;
    }

    public UpdateSheet onDismiss(Runnable action) {
        // Replaces any earlier dismiss listener and returns this, so it can be chained after show.
        dialog.setOnDismissListener(d -> action.run());
        return this;
    }

    private void download() {
        // Disabled so a second tap cannot start a parallel download into the same file; finished
        // enables it again.
        primary.setEnabled(false);
        dialog.findViewById(R.id.upd_progress_box).setVisibility(View.VISIBLE);
        status.setText(R.string.upd_downloading_nosize);
        new Thread(() -> {
            boolean ok = false;
            // A new OkHttpClient for each attempt. try-with-resources closes the response on every
            // path.
            try (Response r = new OkHttpClient().newCall(new Request.Builder().url(apkUrl).build()).execute()) {
                ResponseBody body = r.body();
                if (r.isSuccessful() && body != null) {
                    // contentLength is -1 when the server sends no length.
                    long total = body.contentLength(), done = 0;
                    int shown = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[16384];
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            done += n;
                            // For example, 5 000 000 of 20 000 000 bytes gives 25. With an unknown
                            // total, pct stays -1, which equals the starting shown, so no progress
                            // is posted and the no-size text stays.
                            int pct = total > 0 ? (int) (done * 100 / total) : -1;
                            // Posting only on a change limits the UI updates to at most 101 per
                            // download, rather than one per 16 KB read.
                            if (pct != shown) {
                                shown = pct;
                                activity.runOnUiThread(() -> progress(pct));
                            }
                        }
                    }
                    ok = true;
                }
            } catch (Exception ignored) {
                // a bad URL or a broken download: offered again below
            }
            // A final copy of ok, so the lambda can capture it.
            boolean downloaded = ok;
            activity.runOnUiThread(() -> finished(downloaded));
        }).start();
    }

    private void progress(int pct) {
        progress.setProgress(pct);
        status.setText(activity.getString(R.string.upd_downloading, pct));
    }

    private void finished(boolean ok) {
        // If the sheet was dismissed meanwhile, the result is dropped and nothing installs.
        if (!dialog.isShowing()) return;
        primary.setEnabled(true);
        if (ok) {
            primary.setText(R.string.upd_install);
            // From now on the primary button reopens the installer rather than fetching again.
            primary.setOnClickListener(v -> install());
            install();
        } else {
            status.setText(R.string.upd_failed);
            // The download listener set in the constructor stays in place, so Retry simply
            // downloads again.
            primary.setText(R.string.upd_retry);
        }
    }

    private void install() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            status.setText(R.string.upd_installing);
            activity.startActivity(i);
        } catch (Exception e) {
            status.setText(R.string.upd_install_manual);
        }
    }
}
