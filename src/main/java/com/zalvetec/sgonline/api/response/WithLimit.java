package com.zalvetec.sgonline.api.response;

/** The minimum withdrawal, "w_limit". */
public class WithLimit {

    private String status;
    private String message;
    private String w_limit;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getW_limit() {
        return w_limit;
    }
}
