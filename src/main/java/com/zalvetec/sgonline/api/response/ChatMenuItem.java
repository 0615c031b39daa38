package com.zalvetec.sgonline.api.response;

/** An entry of the support chat's quick-help menu. */
public class ChatMenuItem {
}
