/*
 * Builds a bottom sheet around one cache file, with one VoiceNoteDialog holding the recorder
 * state. The mic button toggles between start and stop, and asks for RECORD_AUDIO when it is not
 * granted. start arms a half-second tick that updates the timer and stops at MAX_MS. stop computes
 * the duration and shows the action row only if some audio was kept. Send stops, dismisses and
 * hands the file on only when the duration is positive; cancel and later delete the file, and any
 * dismissal stops a running recorder.
 */
package com.zalvetec.sgonline.livechat;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.fragments.SwitchClickListener;

import java.io.File;

import voicenote.VoiceNoteHost;

/** Bottom sheet that records one voice note: tap the mic to start, again to stop, then send.
 *  A note stops by itself after two minutes. */
public final class VoiceNoteDialog {

    /** A finished note: the file, its length in ms and the label the sheet was opened with. */
    public interface OnRecorded {
        void onRecorded(File file, long durationMs, String label);
    }

    /**
     * Two minutes in milliseconds; tick stops the recording once the elapsed time reaches it.
     */
    private static final long MAX_MS = 120_000L;

    private final View root;
    private final File file;
    private MediaRecorder recorder;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect the timer or the
     * duration.
     */
    private long startedAt;
    private long durationMs;
    private final Runnable tick = this::tick;

    private VoiceNoteDialog(View root, File file) {
        this.root = root;
        this.file = file;
    }

    public static void show(Activity activity, VoiceNoteHost host, String label, OnRecorded done) {
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_voice_note, null);
        sheet.setContentView(root);
        // The millisecond timestamp in the name gives each sheet its own file in the app cache.
        File file = new File(activity.getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        VoiceNoteDialog note = new VoiceNoteDialog(root, file);
        root.findViewById(R.id.vn_mic).setOnClickListener(v -> {
            if (note.recorder != null) {
                note.stop();
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                note.start();
            } else {
                note.hint(R.string.chat_voice_mic_denied);
                // No result callback is wired here; once access is granted, the player taps the
                // mic again to start.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
        });
        root.findViewById(R.id.vn_send).setOnClickListener(v -> {
            note.stop();
            sheet.dismiss();
            // A zero duration means nothing usable was recorded, so the callback is not called.
            if (note.durationMs > 0) done.onRecorded(file, note.durationMs, label);
        });
        View.OnClickListener discard = v -> {
            sheet.dismiss();
            file.delete();
        };
        root.findViewById(R.id.vn_cancel).setOnClickListener(discard);
        root.findViewById(R.id.vn_later).setOnClickListener(discard);
        root.findViewById(R.id.vn_text).setOnClickListener(new SwitchClickListener(host, sheet, file, 1));
        // The action row stays hidden until a recording that kept audio has been stopped.
        root.findViewById(R.id.vn_actions).setVisibility(View.GONE);
        // Dismissing by back or an outside tap also releases the microphone; stop returns at once
        // when nothing is recording.
        sheet.setOnDismissListener(x -> note.stop());
        note.hint(R.string.chat_voice_tap_record);
        sheet.show();
    }

    /** "Type instead": drops the note and hands the player back to the composer. */
    public static void typeInstead(VoiceNoteHost host, BottomSheetDialog sheet, File file, View v) {
        sheet.dismiss();
        file.delete();
        host.typeInstead();
    }

    private void start() {
        // A fresh recorder for each start. The setters must run in this order (source, format,
        // encoder, file) before prepare and start.
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(file.getPath());
            r.prepare();
            r.start();
        } catch (Exception e) {
            // Releasing frees the microphone. recorder stays null, so the next tap tries start
            // again.
            r.release();
            hint(R.string.chat_voice_mic_failed);
            return;
        }
        recorder = r;
        startedAt = SystemClock.elapsedRealtime();
        root.findViewById(R.id.vn_actions).setVisibility(View.GONE);
        root.findViewById(R.id.vn_wave).setVisibility(View.VISIBLE);
        hint(R.string.chat_voice_tap_stop);
        // The first tick runs at once, so the timer updates immediately rather than after half a
        // second.
        tick();
    }

    private void stop() {
        MediaRecorder r = recorder;
        // A second stop, such as the one the dismiss listener makes after send, returns here.
        if (r == null) return;
        // Cleared before stopping, so the mic button's next tap starts a new recording even if
        // r.stop throws.
        recorder = null;
        root.removeCallbacks(tick);
        // Measured before r.stop: a recording started at 10 000 and stopped at 13 500 gives 3 500
        // ms.
        durationMs = SystemClock.elapsedRealtime() - startedAt;
        try {
            r.stop();
        } catch (RuntimeException e) {
            durationMs = 0;   // stopped before any audio was written
        }
        r.release();
        root.findViewById(R.id.vn_wave).setVisibility(View.GONE);
        root.findViewById(R.id.vn_actions).setVisibility(durationMs > 0 ? View.VISIBLE : View.GONE);
        hint(R.string.chat_voice_tap_record);
    }

    private void tick() {
        long ms = SystemClock.elapsedRealtime() - startedAt;
        ((TextView) root.findViewById(R.id.vn_timer)).setText(CallController.fmt(ms / 1000L));
        // At 120 000 ms the note stops, and the max hint replaces the record hint that stop has
        // just set.
        if (ms >= MAX_MS) {
            stop();
            hint(R.string.chat_voice_max);
        } else {
            // A half-second period keeps the seconds display at most about half a second behind.
            root.postDelayed(tick, 500L);
        }
    }

    private void hint(int res) {
        ((TextView) root.findViewById(R.id.vn_hint)).setText(res);
    }
}
