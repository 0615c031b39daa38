package com.zalvetec.sgonline.api.response;

/** Whether Starline ("starstatus") and Jackpot ("jpstatus") run today, "1" or "0". */
public class KsStatus {

    private String status;
    private String starstatus;
    private String jpstatus;

    public String getStatus() {
        return status;
    }

    public String getStarstatus() {
        return starstatus;
    }

    public String getJpstatus() {
        return jpstatus;
    }
}
