package com.zalvetec.sgonline.api.response;

import org.json.JSONObject;

/** A message of the support chat, as the chat socket carries it. */
public class ChatMessage {
    /** The server's id, rising message by message; 0 until the server has the message. */
    public long id;
    /** The app's own id for a message it sent, which the server echoes back. */
    public String cid;
    /** "me", "agent", "bot", "broadcast", or "rate" for a request to rate the chat. */
    public String from;
    public String text;
    /** When it was sent, epoch ms. */
    public long at;
    /** Addresses of a photo or a voice note. */
    public String image;
    public String audio;
    /** Length of the voice note in ms. */
    public long duration;
    /** The app screen a button under the message opens (strings chat_open_*). */
    public String action;
    /** The player's rating of the chat: 1 good, -1 bad, 0 not yet. */
    public int rating;
    /** Phone side only: 1 sending, 2 not sent; when it was last sent, and the frame a retry sends again. */
    public transient int state;
    public transient long sentAt;
    public transient JSONObject frame;
}
