/*
 * Single process-wide owner of the chat socket, built on the application context. Components take
 * named holds with acquire and give them back with release; the socket opens on the first hold and
 * stops when the last one is released. As the socket's listener, it hands every state change and
 * error to CallController first and then to each registered listener. Frames go to every listener
 * too, and those with a call action go to CallController before that.
 */
package com.zalvetec.sgonline.livechat;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalvetec.sgonline.api.files.Bases;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Keeps the support chat socket open while anything holds it (the chat screen, a call) and
 *  routes what it brings: call frames to {@link CallController}, everything to the listeners. */
public final class LiveSession implements ChatSocket.Listener {

    /**
     * Frames whose action is in this list also reach CallController; every frame reaches the
     * listeners either way.
     */
    private static final List<String> CALL_ACTIONS = Arrays.asList("ring", "accept", "queued", "answer",
            "ice", "busy", "reconnecting", "resumed", "decline", "end");

    private static LiveSession instance;

    /**
     * Keeping the application context means the singleton never holds on to an activity.
     */
    public static synchronized LiveSession get(Context context) {
        if (instance == null) {
            instance = new LiveSession(context.getApplicationContext());
        }
        return instance;
    }

    private final Context app;
    private final ChatSocket socket = new ChatSocket(this);
    private final Set<String> holds = new HashSet<>();
    /**
     * Copy-on-write lets a listener add or remove listeners during dispatch without a
     * ConcurrentModificationException.
     */
    private final List<ChatSocket.Listener> listeners = new CopyOnWriteArrayList<>();

    private LiveSession(Context app) {
        this.app = app;
    }

    public ChatSocket socket() {
        return socket;
    }

    /** The first hold opens the socket; a tag held twice counts once. */
    public void acquire(String tag) {
        // add returns false for a tag already held. Example: acquire "chat" opens the socket,
        // acquire "call" adds a hold, release "chat" keeps it open, and release "call" closes it.
        if (holds.add(tag) && holds.size() == 1) {
            socket.start(url());
        }
    }

    /** Releasing the last hold closes the socket. */
    public void release(String tag) {
        // Releasing a tag that is not held changes nothing.
        if (holds.remove(tag) && holds.isEmpty()) {
            socket.stop();
        }
    }

    public void addListener(ChatSocket.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChatSocket.Listener listener) {
        listeners.remove(listener);
    }

    /** <base>chatSocket?mob=..&sess=.. on the ws/wss scheme of the API base. */
    private String url() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Replacing the leading "http" turns http into ws and https into wss, so an https base
        // gives a wss address ending in chatSocket?mob=...&sess=...
        return Uri.parse(Bases.current(app) + "chatSocket").buildUpon()
                .appendQueryParameter("mob", prefs.getString("umob", ""))
                .appendQueryParameter("sess", prefs.getString("usessid", ""))
                .build().toString().replaceFirst("^http", "ws");
    }

    @Override
    public void onFrame(JSONObject frame) {
        if (CALL_ACTIONS.contains(frame.optString("action"))) {
            CallController.get(app).onCallFrame(frame);
        }
        for (ChatSocket.Listener l : listeners) l.onFrame(frame);
    }

    @Override
    public void onState(ChatSocket.State state) {
        CallController.get(app).onSocketState(state);
        // On STOPPED the controller hears twice: first as a state change, then as a dead socket.
        if (state == ChatSocket.State.STOPPED) CallController.get(app).onSocketDead();
        for (ChatSocket.Listener l : listeners) l.onState(state);
    }

    @Override
    public void onError(String reason) {
        CallController.get(app).onSocketError(reason);
        for (ChatSocket.Listener l : listeners) l.onError(reason);
    }
}
