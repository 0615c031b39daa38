package com.zalvetec.sgonline;

import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** Sends a saved crash report: hands its text to an app the player picks, then deletes the file. */
public final class CrashReporter {

    private CrashReporter() {
    }

    public static void sendReport(Context ctx, File report) {
        byte[] b = new byte[(int) report.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(report))) {
            in.readFully(b);
        } catch (Exception e) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, new String(b, java.nio.charset.StandardCharsets.UTF_8));
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        report.delete();
    }
}
