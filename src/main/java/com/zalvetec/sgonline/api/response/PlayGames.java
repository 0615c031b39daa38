package com.zalvetec.sgonline.api.response;

/** The reply to one bid. */
public class PlayGames {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
