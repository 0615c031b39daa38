package com.zalvetec.sgonline;

import android.view.View;

/** Click listener bound to a string value; {@code kind} selects the handler. */
public final class TextClickListener implements View.OnClickListener {
    public final int kind;
    public final String text;
    public TextClickListener(String text, int kind) { this.kind = kind; this.text = text; }
    @Override public final void onClick(View v) {
        // Kind 0 toggles audio in the chat adapter; any other kind goes to notification settings.
        switch (kind) {
            case 0: SupportChatActivity.Adapter.toggleAudioTap(v, text); return;
            default: NotificationSettingsActivity.onSettingClicked(v, text); return; }
    }
}
