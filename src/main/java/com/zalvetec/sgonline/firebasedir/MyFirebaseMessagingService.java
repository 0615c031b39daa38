package com.zalvetec.sgonline.firebasedir;

import android.content.Context;
import android.preference.PreferenceManager;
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
        String senderId = remoteMessage.getSenderId();
        String expectedSenderId = getString(R.string.gcm_defaultSenderId);
        // A missing or empty sender id is accepted; only a non-empty id that differs from the
        // configured one is dropped.
        if (senderId != null && !senderId.isEmpty() && !senderId.equals(expectedSenderId)) {
            Log.i("SGPush", "dropped push from foreign sender " + senderId);
            return;
        }

        String title = null;
        String body = null;
        String type = null;

        RemoteMessage.Notification notificationPayload = remoteMessage.getNotification();
        if (notificationPayload != null) {
            title = notificationPayload.getTitle();
            body = notificationPayload.getBody();
            type = notificationPayload.getChannelId();
        }

        Context context = getApplicationContext();
        // Collect the data payload, skipping the transport's own keys.
        Map<String, String> data = remoteMessage.getData();
        // fromNotificationBlock is true whenever notificationPayload was present, even if its
        // fields are null.
        handle(context, data, title, body, type, notificationPayload != null);
    }

    @Override
    public void onNewToken(String token) {
        // Stored where Login and Registration read the push token (SessionIds.lastToken).
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("token", token).apply();
    }
}
