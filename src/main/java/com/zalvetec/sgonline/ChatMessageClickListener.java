/*
 * Routes a tap on a chat message row to a static handler on the chat adapter, passing the adapter,
 * the message and the tapped view; kind, fixed at construction, picks rate-down, rate-up, row
 * retry or message retry.
 */
package com.zalvetec.sgonline;

import android.view.View;

import com.zalvetec.sgonline.api.response.ChatMessage;

/** Click listener for chat message rows of {@link SupportChatActivity.Adapter}; {@code kind} selects the handler. */
public final class ChatMessageClickListener implements View.OnClickListener {
    public final int kind;
    public final SupportChatActivity.Adapter adapter;
    public final ChatMessage message;
    public ChatMessageClickListener(SupportChatActivity.Adapter adapter, ChatMessage message, int kind) { this.kind = kind; this.adapter = adapter; this.message = message; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: SupportChatActivity.Adapter.rateDownTap(adapter, message, v); return;
            case 1: SupportChatActivity.Adapter.rateUpTap(adapter, message, v); return;
            case 2: SupportChatActivity.Adapter.retryRowTap(adapter, message, v); return;
            // Kinds from 3 up, and negative kinds, all reach the message retry.
            default: SupportChatActivity.Adapter.retryMessageTap(adapter, message, v); return; }
    }
}
