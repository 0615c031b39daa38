package com.zalvetec.sgonline.api.response;

/** A message of the support chat. */
public class ChatMessage {
}
