package com.zalvetec.sgonline.livechat;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/** The support chat's WebSocket: one JSON object per frame both ways. After a drop it reconnects,
 *  backing off up to 30 s, until stopped. Listener callbacks arrive on the main thread. */
public final class ChatSocket {

    public enum State { CONNECTING, LIVE, RECONNECTING, STOPPED }

    public interface Listener {
        void onFrame(JSONObject frame);

        void onState(State state);

        void onError(String reason);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS).build();

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable reconnect = () -> open(State.RECONNECTING);
    private String url;
    private WebSocket ws;
    private State state = State.STOPPED;
    private int retries;

    public ChatSocket(Listener listener) {
        this.listener = listener;
    }

    /** json.put that never throws; returns json. */
    public static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
            // only a NaN or infinite number is refused
        }
        return json;
    }

    public boolean isLive() {
        return state == State.LIVE;
    }

    /** Sends a frame; false when the socket is not open or refused it. */
    public boolean call(JSONObject frame) {
        WebSocket s = ws;
        return isLive() && s != null && s.send(frame.toString());
    }

    public void start(String url) {
        this.url = url;
        if (state == State.STOPPED) open(State.CONNECTING);
    }

    public void stop() {
        main.removeCallbacks(reconnect);
        WebSocket s = ws;
        ws = null;
        if (s != null) s.close(1000, null);
        set(State.STOPPED);
    }

    private void open(State s) {
        set(s);
        ws = CLIENT.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                main.post(() -> {
                    if (socket != ws) return;
                    retries = 0;
                    set(State.LIVE);
                });
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                main.post(() -> {
                    if (socket != ws) return;
                    try {
                        listener.onFrame(new JSONObject(text));
                    } catch (JSONException e) {
                        listener.onError("bad frame");
                    }
                });
            }

            /** The server is closing: close our side too, so onClosed follows and we reconnect. */
            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                main.post(() -> drop(socket));
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                main.post(() -> {
                    if (socket != ws) return;
                    listener.onError(String.valueOf(t.getMessage()));
                    drop(socket);
                });
            }
        });
    }

    /** The open socket went away: try again later, 1 s doubling up to 30 s. */
    private void drop(WebSocket socket) {
        if (socket != ws || state == State.STOPPED) return;
        ws = null;
        set(State.RECONNECTING);
        main.postDelayed(reconnect, Math.min(30_000L, 1000L << Math.min(retries++, 5)));
    }

    private void set(State s) {
        if (state == s) return;
        state = s;
        listener.onState(s);
    }
}
