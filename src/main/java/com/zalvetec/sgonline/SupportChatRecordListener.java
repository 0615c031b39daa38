/*
 * Forwards recorded voice notes and link preview notices to SupportChatActivity static methods.
 * Kind affects only recordings: kind 0 uploads the file as a composed voice message, any other
 * kind sends it as a voice note, with file, duration in milliseconds and label passed through
 * unchanged.
 */
package com.zalvetec.sgonline;

import com.zalvetec.sgonline.livechat.LinkPreviews;
import com.zalvetec.sgonline.livechat.VoiceNoteDialog;

import java.io.File;

/** Forwards recorded voice notes and link previews to {@link SupportChatActivity}; {@code kind} selects the recording handler. */
public final class SupportChatRecordListener implements VoiceNoteDialog.OnRecorded, LinkPreviews.Listener {
    public final int kind;
    public final SupportChatActivity activity;
    public SupportChatRecordListener(SupportChatActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public void onRecorded(File file, long durationMs, String label) {
        switch (kind) {
            case 0: SupportChatActivity.uploadComposedVoice(activity, file, durationMs, label); return;
            default: SupportChatActivity.sendVoiceNote(activity, file, durationMs, label); return; }
    }

    /**
     * Passes the canonical link so the activity refreshes that one link.
     */
    @Override public void onPreview(String canonical) { SupportChatActivity.refreshLinkFor(activity, canonical); }
}
