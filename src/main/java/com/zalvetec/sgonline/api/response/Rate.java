package com.zalvetec.sgonline.api.response;

/** A game rate: "game" kg/ks/ab, "codes" the bet type codes it pays, "rate" the payout per point. */
public class Rate {

    private String game;
    private String codes;
    private String name;
    private String rate;

    public String getGame() {
        return game;
    }

    public String getCodes() {
        return codes;
    }

    public String getName() {
        return name;
    }

    public String getRate() {
        return rate;
    }
}
