/*
 * Defers one SupportChatActivity step until run, with kind choosing among seven static methods:
 * adapter change, history load after a push, composer focus, voice recording, hiding the call
 * panel, send timeout and stopping the typing state. Kinds from 6 up, and negative kinds, stop
 * typing.
 */
package com.zalvetec.sgonline;

/** Runs one of the deferred {@link SupportChatActivity} actions, selected by {@code kind}. */
public final class SupportChatRunnable implements Runnable {
    public final int kind;
    public final SupportChatActivity activity;
    public SupportChatRunnable(SupportChatActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void run() {
        switch (kind) {
            case 0: { SupportChatActivity.onAdapterChanged(activity); return; }
            case 1: { SupportChatActivity.loadHistoryOnPush(activity); return; }
            case 2: { SupportChatActivity.focusComposerFor(activity); return; }
            case 3: { SupportChatActivity.recordVoiceNoteNow(activity); return; }
            case 4: { SupportChatActivity.hideCallPanel(activity); return; }
            case 5: { SupportChatActivity.onSendTimeout(activity); return; }
            default: { SupportChatActivity.stopTypingFor(activity); return; } }
    }
}
