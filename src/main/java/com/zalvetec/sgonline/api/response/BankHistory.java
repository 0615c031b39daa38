/*
 * Holds one saved version of the payout bank details, as BankFragment loads them into its history
 * list; all six values are strings with getters only, with date and time kept apart.
 */
package com.zalvetec.sgonline.api.response;

/** One saved change of the bank details. */
public class BankHistory {

    private String name;
    private String accno;
    private String ifsc;
    private String upi;
    private String date;
    private String time;

    public String getName() {
        return name;
    }

    public String getAccno() {
        return accno;
    }

    public String getIfsc() {
        return ifsc;
    }

    public String getUpi() {
        return upi;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
