/*
 * Binds a string, fixed at creation, to a click on a chat adapter item and hands it with the
 * adapter and clicked view to a static handler: kind 0 treats it as a tapped link, any other kind
 * as an action.
 */
package com.zalvetec.sgonline;

import android.view.View;

/** Click listener for text items of {@link SupportChatActivity.Adapter}; {@code kind} selects the handler. */
public final class SupportChatAdapterClickListener implements View.OnClickListener {
    public final int kind;
    public final SupportChatActivity.Adapter adapter;
    public final String text;
    public SupportChatAdapterClickListener(SupportChatActivity.Adapter adapter, String text, int kind) { this.kind = kind; this.adapter = adapter; this.text = text; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: SupportChatActivity.Adapter.linkTap(adapter, text, v); return;
            default: SupportChatActivity.Adapter.actionTap(adapter, text, v); return; }
    }
}
