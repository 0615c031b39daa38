package com.zalvetec.sgonline.api.response;

/**
 * Admin settings: "vdev" how a new device is verified ("0" key from the admin on WhatsApp,
 * "1" SMS code), "rotp" how users register ("2" with an SMS code, "3" directly), "wapp" the
 * WhatsApp number, "upiid" the payment id; "regClosed" with "regMsg" closes registration;
 * "spares" the comma-separated spare API bases.
 */
public class Admin {

    private String status;
    private String vdev;
    private String rotp;
    private String wapp;
    private String upiid;
    private boolean regClosed;
    public String regMsg;
    private String spares;

    public String getSpares() {
        return spares;
    }

    public String getStatus() {
        return status;
    }

    public String getVdev() {
        return vdev;
    }

    public String getRotp() {
        return rotp;
    }

    public String getWapp() {
        return wapp;
    }

    public String getUpiid() {
        return upiid;
    }

    public boolean isRegClosed() {
        return regClosed;
    }
}
