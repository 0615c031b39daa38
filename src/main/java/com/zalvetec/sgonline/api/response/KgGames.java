package com.zalvetec.sgonline.api.response;

/**
 * A main market: open/close times ("hh:mm AM"), the result parts (pannas and digits, "*" until
 * declared), "now" its mode, "bgColor" an optional card colour, "offToday" a weekly off day.
 */
public class KgGames {

    private String id;
    private String gmnm;
    private String gotym;
    private String gctym;
    private String opan;
    private String odigi;
    private String cpan;
    private String cdigi;
    private String now;
    private String bgColor;
    private boolean offToday;

    public String getId() {
        return id;
    }

    public String getGmnm() {
        return gmnm;
    }

    /** The market name as shown, never null. */
    public String displayName() {
        return gmnm == null ? "" : gmnm.trim();
    }

    public String getGotym() {
        return gotym;
    }

    public String getGctym() {
        return gctym;
    }

    public String getOpan() {
        return opan;
    }

    public String getOdigi() {
        return odigi;
    }

    public String getCpan() {
        return cpan;
    }

    public String getCdigi() {
        return cdigi;
    }

    public String getNow() {
        return now;
    }

    public String getBgColor() {
        return bgColor;
    }

    public boolean isOffToday() {
        return offToday;
    }
}
