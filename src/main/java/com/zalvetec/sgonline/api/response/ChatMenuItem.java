package com.zalvetec.sgonline.api.response;

/** An entry of the support chat's quick-help menu: a question to send, or an action to run. */
public class ChatMenuItem {
    public String title;
    public String text;
    public String action;
}
