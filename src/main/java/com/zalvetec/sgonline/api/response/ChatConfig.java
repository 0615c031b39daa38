package com.zalvetec.sgonline.api.response;

/** Support chat settings: whether it is on, its greeting and the unread count. */
public class ChatConfig {

    public boolean on;
    public String greeting;
    public int unread;
}
