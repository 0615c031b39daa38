package com.zalvetec.sgonline.api.response;

/** The reply to a batch of bids. */
public class PlayKgGames {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
