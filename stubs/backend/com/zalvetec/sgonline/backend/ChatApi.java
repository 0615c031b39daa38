package com.zalvetec.sgonline.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the support chat server: the chatSocket WebSocket (one JSON object per frame) between
 * the app and a support agent. It stores messages with ids in order, photos and voice notes; sends
 * the history and quick-help menu on connect and on request; counts unread replies; keeps ratings;
 * answers a quick-help question with the seed's bot reply; and relays call signalling, queueing calls
 * while every agent is busy and answering the app's offer as the agent's phone would.
 * Tests speak as the agent through the public methods.
 */
public final class ChatApi {

    /** A support call; state: ringing (the agent's phone), queued, incoming (the player's), connecting, talking. */
    public static final class Call {
        public String id, mobile, agent = "", state;
    }

    private final Backend b;
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    private final Map<String, List<JsonObject>> frames = new HashMap<>();
    private final Map<String, Long> seen = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final List<Call> queue = new ArrayList<>();
    private long lastId;
    /** Agents taking calls; with none online a call is refused as busy. */
    public volatile int agents = 1;

    ChatApi(Backend b) {
        this.b = b;
        b.on("chatSocket", r -> {
            Backend.User u = b.users.get(r.get("mob"));
            if (u == null || u.session.isEmpty() || !u.session.equals(r.get("sess"))) {
                return new MockResponse().setResponseCode(401);
            }
            return new MockResponse().withWebSocketUpgrade(new Socket(u.mobile));
        });
        b.on("chatMedia", r -> new MockResponse().setBody(new Buffer().write(media.get(r.get("id")))));
        b.on("chatPage", r -> new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head><title>"
                + chat().getAsJsonObject("pages").get(r.get("id")).getAsString() + "</title></head></html>"));
    }

    /** The player's messages, in id order. */
    public synchronized List<JsonObject> messages(String mobile) {
        return new ArrayList<>(list(messages, mobile));
    }

    /** The actions of the frames the player's app sent, in order. */
    public synchronized List<String> actions(String mobile) {
        List<String> out = new ArrayList<>();
        for (JsonObject f : list(frames, mobile)) out.add(f.get("action").getAsString());
        return out;
    }

    /** The bytes of a photo or voice note by its address. */
    public synchronized byte[] media(String url) {
        return media.get(url.substring(url.indexOf("id=") + 3));
    }

    /** Replies from the agent side the player has not seen in the app. */
    public synchronized int unread(String mobile) {
        long last = seen.getOrDefault(mobile, 0L);
        int n = 0;
        for (JsonObject m : list(messages, mobile)) {
            if (!m.get("from").getAsString().equals("me") && m.get("id").getAsLong() > last) n++;
        }
        return n;
    }

    /** The agent, the bot, a broadcast, or "rate" (a request to rate the chat) writes to the player;
     *  action adds a button opening that screen of the app. */
    public synchronized JsonObject say(String mobile, String from, String text, String action) {
        JsonObject m = new JsonObject();
        m.addProperty("from", from);
        m.addProperty("text", text);
        if (action != null) m.addProperty("action", action);
        return add(mobile, m);
    }

    /** Takes a message back (a recalled broadcast); the app hears of it by push. */
    public synchronized void recall(String mobile, long id) {
        list(messages, mobile).removeIf(m -> m.get("id").getAsLong() == id);
    }

    /** Whether the player's app has the socket open. */
    public synchronized boolean online(String mobile) {
        return sockets.containsKey(mobile);
    }

    /** Closes the player's socket, as a server restart would. */
    public synchronized void drop(String mobile) {
        WebSocket ws = sockets.remove(mobile);
        if (ws != null) ws.close(1001, "going away");
    }

    /** An agent takes the player's call, from the queue or ringing. */
    public synchronized void pickUp(String mobile, String agent) {
        Call c = calls.get(mobile);
        queue.remove(c);
        c.agent = agent;
        c.state = "connecting";
        JsonObject f = frame(c, "accept");
        f.addProperty("agent", agent);
        f.add("iceServers", ice());
        send(mobile, f);
        positions();
    }

    /** An agent calls the player; returns the call id. */
    public synchronized String ring(String mobile, String agent) {
        Call c = new Call();
        c.id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        c.mobile = mobile;
        c.agent = agent;
        c.state = "incoming";
        calls.put(mobile, c);
        JsonObject f = frame(c, "ring");
        f.addProperty("agent", agent);
        f.add("iceServers", ice());
        send(mobile, f);
        return c.id;
    }

    /** A frame for the player's call from the agent's side: reconnecting, resumed or end. */
    public synchronized void signal(String mobile, String action) {
        Call c = calls.get(mobile);
        JsonObject f = frame(c, action);
        if (action.equals("resumed")) f.add("iceServers", ice());
        send(mobile, f);
        if (action.equals("end")) ended(c);
    }

    /** The player's call, or null. */
    public synchronized Call call(String mobile) {
        return calls.get(mobile);
    }

    synchronized void received(String mobile, JsonObject f) {
        list(frames, mobile).add(f);
        Call c = calls.get(mobile);
        switch (f.get("action").getAsString()) {
            case "message": {
                JsonObject m = new JsonObject();
                m.addProperty("from", "me");
                for (String k : new String[] {"cid", "text", "duration", "label"}) {
                    if (f.has(k)) m.add(k, f.get(k));
                }
                for (String k : new String[] {"image", "audio"}) {
                    if (f.has(k)) m.addProperty(k, store(f.get(k).getAsString()));
                }
                add(mobile, m);
                for (JsonElement e : chat().getAsJsonArray("menu")) {
                    JsonObject item = e.getAsJsonObject();
                    if (item.has("reply") && item.get("text").equals(m.get("text"))) {
                        say(mobile, "bot", item.get("reply").getAsString(), item.get("replyAction").getAsString());
                    }
                }
                break;
            }
            case "history":
                history(mobile);
                break;
            case "rate":
                for (JsonObject m : list(messages, mobile)) {
                    if (m.get("id").equals(f.get("id"))) m.add("rating", f.get("rating"));
                }
                break;
            case "invite":
                invite(mobile, f.get("callId").getAsString());
                break;
            case "offer":
                if (c != null) {
                    JsonObject a = frame(c, "answer");
                    a.addProperty("sdp", "v=0\r\ns=agent\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendrecv\r\n");
                    send(mobile, a);
                    c.state = "talking";
                }
                break;
            case "decline":
            case "end":
                if (c != null && c.id.equals(f.get("callId").getAsString())) ended(c);
                break;
            default:
                break;
        }
    }

    private void invite(String mobile, String id) {
        Call c = new Call();
        c.id = id;
        c.mobile = mobile;
        if (agents == 0) {
            JsonObject f = frame(c, "busy");
            f.addProperty("reason", "offline");
            send(mobile, f);
            return;
        }
        int busy = 0;
        for (Call o : calls.values()) if (!o.state.equals("queued")) busy++;
        calls.put(mobile, c);
        c.state = busy < agents ? "ringing" : "queued";
        if (c.state.equals("queued")) queue.add(c);
        positions();
    }

    private void ended(Call c) {
        calls.remove(c.mobile, c);
        queue.remove(c);
        positions();
    }

    /** Tells every waiting caller its place in the queue. */
    private void positions() {
        for (int i = 0; i < queue.size(); i++) {
            JsonObject f = frame(queue.get(i), "queued");
            f.addProperty("position", i + 1);
            send(queue.get(i).mobile, f);
        }
    }

    /** Stores a message with the next id and sends it to the player's open socket, where it counts as seen. */
    private JsonObject add(String mobile, JsonObject m) {
        m.addProperty("id", ++lastId);
        m.addProperty("at", b.clock.millis());
        list(messages, mobile).add(m);
        JsonObject f = new JsonObject();
        f.addProperty("action", "message");
        f.add("message", m);
        if (send(mobile, f)) seen.put(mobile, lastId);
        return m;
    }

    private void history(String mobile) {
        JsonObject f = new JsonObject();
        f.addProperty("action", "history");
        JsonArray all = new JsonArray();
        for (JsonObject m : list(messages, mobile)) all.add(m);
        f.add("messages", all);
        f.add("menu", chat().get("menu"));
        if (send(mobile, f)) seen.put(mobile, lastId);
    }

    private String store(String base64) {
        String id = String.valueOf(media.size() + 1);
        media.put(id, Base64.getDecoder().decode(base64));
        return b.base() + "chatMedia?id=" + id;
    }

    private boolean send(String mobile, JsonObject frame) {
        WebSocket ws = sockets.get(mobile);
        return ws != null && ws.send(frame.toString());
    }

    private JsonObject chat() {
        return b.seed.getAsJsonObject("chat");
    }

    private JsonArray ice() {
        JsonObject s = new JsonObject();
        s.addProperty("urls", "stun:" + b.server.getHostName() + ":3478");
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    private static JsonObject frame(Call c, String action) {
        JsonObject f = new JsonObject();
        f.addProperty("action", action);
        f.addProperty("callId", c.id);
        return f;
    }

    private static List<JsonObject> list(Map<String, List<JsonObject>> map, String mobile) {
        return map.computeIfAbsent(mobile, k -> new ArrayList<>());
    }

    /** One player's socket. */
    private final class Socket extends WebSocketListener {
        final String mobile;

        Socket(String mobile) {
            this.mobile = mobile;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (ChatApi.this) {
                sockets.put(mobile, ws);
                history(mobile);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            received(mobile, JsonParser.parseString(text).getAsJsonObject());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            gone(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            gone(ws);
        }

        private void gone(WebSocket ws) {
            synchronized (ChatApi.this) {
                sockets.remove(mobile, ws);
            }
        }
    }
}
