package com.zalvetec.sgonline.firebasedir;

import B3.d_2;

import C0.O_2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvetec.sgonline.LiveEvents;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.SupportChatActivity;
import com.zalvetec.sgonline.SupportFab;
import com.zalvetec.sgonline.WalletBus;
import com.zalvetec.sgonline.api.files.Bases;
import com.zalvetec.sgonline.fragments.GamesFragment;
import com.zalvetec.sgonline.livechat.CallService;
import com.zalvetec.sgonline.widget.ResultsWidget;

import java.util.HashMap;
import java.util.Map;

import p.b_2;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared push dispatch. Routes by {@code type}; a null type (custom payloads with
     * data + title/body) still shows as a results notification.
     */
    public static void handle(Context context, Map<String, String> data, String fbTitle, String fbBody,
                              String fbType, boolean fromNotificationBlock) {

        // A null map becomes empty so the lookups below never run on null.
        Map<String, String> msg = data != null ? data : new HashMap<>();
        String title = fbTitle;
        String body = fbBody;
        String type = fbType;

        // Values from the data map override the title, body and type passed in; "channel" is used
        // as the type only when "type" is absent.
        if (!msg.isEmpty()) {
            if (msg.get("title") != null) {
                title = msg.get("title");
            }
            if (msg.get("body") != null) {
                body = msg.get("body");
            }

            if (msg.get("type") != null) {
                type = msg.get("type");
            } else if (msg.get("channel") != null) {
                type = msg.get("channel");
            }
        }

        Log.i("SGPush", "received type=" + type + " title=" + title + " body=" + body
                + " hasNotificationBlock=" + fromNotificationBlock + " dataKeys=" + msg.keySet());

        // 'domain' carries only a mirror URL; hand it to Bases without a tray notification.
        if ("domain".equals(type)) {
            Bases.fromPush(context.getApplicationContext(), msg.get("url"));
            return;
        }
        // 'bcast_recall' never surfaces in the tray; a valid id is passed on to the chat screen.
        if ("bcast_recall".equals(type)) {
            long id = parseId(msg.get("id"));
            Log.i("SGPush", "broadcast recall id=" + id);
            // parseId gives 0 for blank or unparsable ids, so those, and any negative id, are
            // dropped here.
            if (id > 0) {
                SupportChatActivity.onBcastRecall(context.getApplicationContext(), id);
            }
            return;
        }
        // Wallet pushes fire live events first; an open Add Money screen consumes them.
        if ("wallet".equals(type)) {
            // The live event fires even when the push is consumed; if it is not consumed, the push
            // falls through to the tray path.
            LiveEvents.fromPush(context, type, title, body, msg);
            if (WalletBus.postFromPush(context.getApplicationContext(), msg)) {
                Log.i("SGPush", "deposit push consumed by the open Add Money screen");
                return;
            }
        }
        // Nothing to show without a title or body.
        if (isBlank(title) && isBlank(body)) {
            return;
        }
        // Open chat → a message push refreshes its list live instead of a tray note.
        if ("chat".equals(type) && SupportChatActivity.onPush()) {
            Log.i("SGPush", "chat push consumed by the open chat screen");
            return;
        }

        // Refresh the chat badges; a tray note still follows below.
        if ("chat".equals(type)) {
            GamesFragment.onChatPush();
            SupportFab.onChatPush();
        }

        // Incoming call → ringing UI, unless the chat screen is open.
        if ("call".equals(type)) {
            if (SupportChatActivity.isVisible()) {
                Log.i("SGPush", "call push consumed by the open chat screen");
                return;
            }
            CallService.showIncomingCall(context.getApplicationContext(), title, body);
            return;
        }

        // Refresh the Results screen live + the home widget for result types (or no type).
        if (type == null || "results".equals(type) || "win".equals(type) || "fall".equals(type)) {
            LiveEvents.fromPush(context, "results", title, body, msg);
            ResultsWidget.requestUpdate(context.getApplicationContext());
        }

        String market = msg.get("market");
        String session = msg.get("session");
        // Optional picture attached by the server.
        String image = msg.get("image");

        NotificationHelper.displayNotifiacation(context.getApplicationContext(), title, body,
                type, market, session, image, msg);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns 0 for blank, non-numeric or out-of-range input, and trims first, e.g. " 42 " gives
     * 42.
     */
    private static long parseId(String v) {
        if (isBlank(v)) {
            return 0;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle extras = remoteMessage.a;
        String senderId = extras.getString("google.c.sender.id");
        String expectedSenderId = getString(R.string.gcm_defaultSenderId);
        // A missing or empty sender id is accepted; only a non-empty id that differs from the
        // configured one is dropped.
        if (senderId != null && !senderId.isEmpty() && !senderId.equals(expectedSenderId)) {
            Log.i("SGPush", "dropped push from foreign sender " + senderId);
            return;
        }

        // A new value for remoteMessage.d is built only when none is set and d_2.A accepts the
        // extras; an existing one is kept.
        d_2 parser = remoteMessage.d == null && d_2.A(extras)
                ? new d_2(extras)
                : null;
        if (remoteMessage.d == null && parser != null) {
            remoteMessage.d = new O_2(parser);
        }
        String title = null;
        String body = null;
        String type = null;

        O_2 notificationPayload = remoteMessage.d;
        if (notificationPayload != null) {
            title = (String) notificationPayload.b;
            body = (String) notificationPayload.d;
            type = (String) notificationPayload.i;
        }

        Context context = getApplicationContext();
        // Collect the data payload, skipping the transport's own keys.
        if (remoteMessage.b == null) {
            b_2 data = new b_2(0);
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
            remoteMessage.b = data;
        }
        Map<String, String> data = remoteMessage.b;
        // fromNotificationBlock is true whenever notificationPayload was present, even if its
        // fields are null.
        handle(context, data, title, body, type, notificationPayload != null);
    }

    @Override
    public void onNewToken(String s) {
    }
}
