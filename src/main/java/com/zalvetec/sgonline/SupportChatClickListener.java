/*
 * Routes SupportChatActivity button clicks to static handlers that receive the activity and the
 * clicked view, with kind choosing the handler. The kinds cover the composer (clear reply, send,
 * escalate, image, voice, focus input), the call panel (start, answer, mute, speaker, hang up,
 * call screen) and leaving (back, finish).
 */
package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for {@link SupportChatActivity} views; {@code kind} selects the handler. */
public final class SupportChatClickListener implements View.OnClickListener {
    public final int kind;
    public final SupportChatActivity activity;
    public SupportChatClickListener(SupportChatActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: SupportChatActivity.clearReplyTap(activity, v); return;
            case 1: SupportChatActivity.sendTap(activity, v); return;
            case 2: SupportChatActivity.escalateTap(activity, v); return;
            case 3: SupportChatActivity.pickImageTap(activity, v); return;
            case 4: SupportChatActivity.composerVoiceTap(activity, v); return;
            case 5: SupportChatActivity.focusInputTap(activity, v); return;
            case 6: SupportChatActivity.onStartCallTap(activity, v); return;
            case 7: SupportChatActivity.answerTap(activity, v); return;
            case 8: SupportChatActivity.muteTap(activity, v); return;
            case 9: SupportChatActivity.speakerTap(activity, v); return;
            case 10: SupportChatActivity.hangUpTap(activity, v); return;
            case 11: SupportChatActivity.callScreenTap(activity, v); return;
            case 12: SupportChatActivity.backTap(activity, v); return;
            // Kind 13 and any value outside 0 to 12 reach finishTap, so an unlisted kind finishes
            // the screen.
            default: SupportChatActivity.finishTap(activity, v); return; }
    }
}
