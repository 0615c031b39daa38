package com.zalvetec.sgonline.api.response;

/** A status ("true"/"false") and a message. */
public class AddMoney {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
