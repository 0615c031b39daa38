package com.zalvetec.sgonline.api.response;

/** The date check: "false" when the device date is wrong. */
public class Services {

    private String status;

    public String getStatus() {
        return status;
    }
}
