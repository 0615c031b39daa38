/*
 * Extends the status-and-message reply with the minimum withdrawal as a string.
 */
package com.zalvetec.sgonline.api.response;

/** The minimum withdrawal, "w_limit". */
public class WithLimit extends AddMoney {

    private String w_limit;

    public String getW_limit() {
        return w_limit;
    }
}
