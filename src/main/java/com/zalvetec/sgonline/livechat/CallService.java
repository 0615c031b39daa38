/*
 * Posts two kinds of notification on one high-importance channel. The static helpers post or
 * cancel the incoming-call notification, which opens Login with an extra asking for the chat;
 * start and stop run the service. onStartCommand promotes the service to the foreground with an
 * ongoing notification that opens the call screen. builder creates the channel and gives both
 * notifications their shared icon, texts and priority.
 */
package com.zalvetec.sgonline.livechat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.zalvetec.sgonline.Login;
import com.zalvetec.sgonline.R;

/** Keeps a support call alive while the app is in the background (foreground service with an
 *  ongoing notification), and shows the incoming-call notification a call push brings. */
public class CallService extends Service {

    private static final String CHANNEL = "call";
    /**
     * The notification ids double as PendingIntent request codes, so each notification keeps its
     * own tap action.
     */
    private static final int ONGOING_ID = 7801;
    private static final int INCOMING_ID = 7802;

    /** Tapping it opens the chat, whose socket then delivers the ring. */
    public static void showIncomingCall(Context c, String title, String body) {
        // NEW_TASK with CLEAR_TASK starts Login in a fresh task, dropping any activities the app
        // had open.
        Intent open = new Intent(c, Login.class).putExtra("open", "chat")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A null or blank title or body falls back to the default strings.
        NotificationCompat.Builder b = builder(c,
                title == null || title.trim().isEmpty() ? c.getString(R.string.chat_call_incoming_title) : title,
                body == null || body.trim().isEmpty() ? c.getString(R.string.chat_call_incoming_body) : body)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, INCOMING_ID, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            // Reusing INCOMING_ID replaces an earlier incoming-call notification instead of
            // stacking a second one.
            NotificationManagerCompat.from(c).notify(INCOMING_ID, b.build());
        } catch (SecurityException e) {
            // notifications not allowed on this phone
        }
    }

    public static void hideIncomingCall(Context c) {
        // Cancels only the incoming notification; the ongoing one belongs to the running service.
        NotificationManagerCompat.from(c).cancel(INCOMING_ID);
    }

    public static void start(Context c) {
        ContextCompat.startForegroundService(c, new Intent(c, CallService.class));
    }

    /** Safe to call when the service is not running. */
    public static void stop(Context c) {
        c.stopService(new Intent(c, CallService.class));
    }

    private static NotificationCompat.Builder builder(Context c, String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs for every notification; creating a channel that already exists does not reset
            // it.
            c.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, c.getString(R.string.chat_call), NotificationManager.IMPORTANCE_HIGH));
        }
        return new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_call_24)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent screen = new Intent(this, PlayerCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A service started through startForegroundService must call this soon after it starts, or
        // the system stops the app.
        ServiceCompat.startForeground(this, ONGOING_ID, builder(this, getString(R.string.chat_call_in_progress),
                getString(R.string.chat_call_return))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, ONGOING_ID, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
