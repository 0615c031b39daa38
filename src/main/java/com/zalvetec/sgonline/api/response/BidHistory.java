/*
 * Holds one bid record with getters only; every value, amounts and wallet balances included, is a
 * String, so any arithmetic needs parsing first.
 */
package com.zalvetec.sgonline.api.response;

/** One bid of the user; "result" is "won", "lost" or anything else while open; "before"/"after" the wallet around it. */
public class BidHistory {

    /**
     * Status and message travel on each record next to the bid's own fields, with no shared
     * wrapper type.
     */
    private String status;
    private String message;
    private String gtype;
    private String gmid;
    private String dates;
    private String gtime;
    private String gmselect;
    /**
     * Any value other than "won" or "lost" must be read as still open, null included.
     */
    private String result;
    private String amount;
    private String winamt;
    private String before;
    private String after;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getGtype() {
        return gtype;
    }

    public String getGmid() {
        return gmid;
    }

    public String getDates() {
        return dates;
    }

    public String getGtime() {
        return gtime;
    }

    public String getGmselect() {
        return gmselect;
    }

    public String getResult() {
        return result;
    }

    public String getAmount() {
        return amount;
    }

    public String getWinamt() {
        return winamt;
    }

    public String getBefore() {
        return before;
    }

    public String getAfter() {
        return after;
    }
}
