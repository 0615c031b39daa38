package com.zalvetec.sgonline.api.response;

/** A status and a message (withdrawal request, share text). */
public class Withdraw {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
