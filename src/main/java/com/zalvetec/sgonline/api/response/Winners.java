/*
 * Holds one win of the user as strings with getters only; amounts, balances, date and time all
 * stay text, so any sum or ordering must parse them first.
 */
package com.zalvetec.sgonline.api.response;

/** One win of the user. */
public class Winners {

    /**
     * Each record carries its own status string next to the win details.
     */
    private String status;
    private String winamt;
    private String cbal;
    private String wbal;
    private String wdate;
    private String wtime;
    private String wgmid;
    private String gmselected;
    private String gametype;
    /**
     * The bet amount, kept as text like winamt.
     */
    private String betamt;
    private String reverted;

    public String getStatus() {
        return status;
    }

    public String getWinamt() {
        return winamt;
    }

    public String getCbal() {
        return cbal;
    }

    public String getWbal() {
        return wbal;
    }

    public String getWdate() {
        return wdate;
    }

    public String getWtime() {
        return wtime;
    }

    public String getWgmid() {
        return wgmid;
    }

    public String getGmselected() {
        return gmselected;
    }

    public String getGametype() {
        return gametype;
    }

    public String getBetamt() {
        return betamt;
    }

    public String getReverted() {
        return reverted;
    }
}
