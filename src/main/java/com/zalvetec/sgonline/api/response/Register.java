package com.zalvetec.sgonline.api.response;

/** The reply to a registration; "pending" when the account awaits approval. */
public class Register {

    private String status;
    private String message;
    public boolean pending;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
