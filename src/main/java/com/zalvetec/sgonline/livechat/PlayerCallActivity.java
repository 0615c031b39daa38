/*
 * Shows a call held by the CallController from CallController.get and forwards the player's button
 * taps to it. The screen listens to the controller only between onStart and onStop. Each snapshot
 * redraws the title, the status line, the mute and speaker labels and the voice-note button, and a
 * snapshot that is no longer in a call closes the screen. While the call is active, a one-second
 * tick that reschedules itself rereads the snapshot so the elapsed time keeps counting.
 */
package com.zalvetec.sgonline.livechat;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ShreeActivity;

/** The in-call screen: who the call is with, its state or running time, mute, speaker and end.
 *  It closes when the call ends; the chat shows the outcome. */
public class PlayerCallActivity extends ShreeActivity implements CallController.Listener {

    private CallController call;
    private TextView title;
    private TextView status;
    /**
     * Redraws from a fresh snapshot. It is posted on the status view so that onStop and
     * onCallChanged can cancel it there.
     */
    private final Runnable tick = () -> onCallChanged(call.snapshot());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_call);
        call = CallController.get(this);
        title = findViewById(R.id.call_title);
        status = findViewById(R.id.call_status);
        findViewById(R.id.call_end).setOnClickListener(v -> call.hangUp());
        // Flips the controller's current value rather than a local flag, so the toggle follows any
        // change made elsewhere.
        findViewById(R.id.call_mute).setOnClickListener(v -> call.setMuted(!call.snapshot().muted));
        findViewById(R.id.call_speaker).setOnClickListener(v -> call.setSpeaker(!call.snapshot().speaker));
        findViewById(R.id.call_minimise).setOnClickListener(v -> finish());
        findViewById(R.id.call_note_instead).setOnClickListener(v -> call.leaveForVoiceNote());
    }

    @Override
    public void onStart() {
        super.onStart();
        call.addListener(this);
    }

    @Override
    public void onStop() {
        call.removeListener(this);
        // Without this, a queued tick would keep redrawing and rescheduling itself while the
        // screen is stopped.
        status.removeCallbacks(tick);
        super.onStop();
    }

    @Override
    public void onCallChanged(CallController.Snapshot snapshot) {
        // Removing any pending tick first means each snapshot leaves at most one tick queued.
        status.removeCallbacks(tick);
        if (!snapshot.inCall()) {
            finish();
            return;
        }
        title.setText(snapshot.agent.isEmpty() ? getString(R.string.chat_call_support) : getString(R.string.chat_call_with, snapshot.agent));
        switch (snapshot.state) {
            case ACTIVE:
                // Counts whole seconds since the call went active: 65 400 ms elapsed gives 65,
                // which CallController.fmt formats.
                status.setText(CallController.fmt((SystemClock.elapsedRealtime() - snapshot.activeSince) / 1000L));
                status.postDelayed(tick, 1000L);
                break;
            case QUEUED:
                status.setText(getString(R.string.chat_call_hold, snapshot.position));
                break;
            case CONNECTING:
            case RECONNECTING:
                status.setText(R.string.chat_call_connecting);
                break;
            case RINGING_IN:
                status.setText(R.string.chat_call_incoming);
                break;
            default:
                status.setText(R.string.chat_calling);
        }
        ((TextView) findViewById(R.id.call_mute_label)).setText(snapshot.muted ? R.string.chat_call_unmute : R.string.chat_call_mute);
        ((TextView) findViewById(R.id.call_speaker_label)).setText(snapshot.speaker ? R.string.chat_call_earpiece : R.string.chat_call_speaker);
        // The voice-note option is visible only while calling out or queued; every other state
        // hides it.
        findViewById(R.id.call_note_instead).setVisibility(snapshot.state == CallController.State.CALLING
                || snapshot.state == CallController.State.QUEUED ? View.VISIBLE : View.GONE);
    }
}
