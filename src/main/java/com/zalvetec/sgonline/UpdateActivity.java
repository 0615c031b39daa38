/*
 * Sends a version query as soon as it is created, with the device id and a "1"/"0"
 * developer-options flag. It hands the reply to UpdateVersionCallback along with the optional url
 * extra. The static accessors let that callback read fromChat and trigger the failure path, which
 * toasts an error and finishes.
 */
package com.zalvetec.sgonline;

import android.os.Bundle;
import android.widget.Toast;

import com.zalvetec.sgonline.api.files.UrlFile;

/** Bare-entry update checker that shows the shared bottom-sheet UpdateSheet. */
public class UpdateActivity extends ShreeActivity {

    private boolean fromChat;

    public static boolean isFromChat(UpdateActivity activity) {
        return activity.fromChat;
    }

    public static void fail(UpdateActivity activity) {
        activity.failed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromChat = getIntent().getBooleanExtra("fromChat", false);
        // May be null; the callback uses it only when the server returns a blank APK URL.
        String legacyUrl = getIntent().getStringExtra("url");

        UrlFile.getInstance().getMyApi().getVer(DevGate.deviceId(this),
                DevGate.devOptionsOn(this) ? "1" : "0")
                .enqueue(new UpdateVersionCallback(this, legacyUrl));
    }

    private void failed() {
        Toast.makeText(this, R.string.err_bad_reply, Toast.LENGTH_LONG).show();
        finish();
    }

}
