/*
 * Holds one Starline or Jackpot slot as five strings exposed through getters only, with no
 * setters, so each instance keeps the values it was filled with.
 */
package com.zalvetec.sgonline.api.response;

/** A Starline or Jackpot slot; "gmnm" holds its result. */
public class Games {

    private String id;
    private String gmnm;
    private String gtym;
    private String oid;
    private String tymstatus;

    public String getId() {
        return id;
    }

    public String getGmnm() {
        return gmnm;
    }

    public String getGtym() {
        return gtym;
    }

    public String getOid() {
        return oid;
    }

    public String getTymstatus() {
        return tymstatus;
    }
}
