package com.zalvetec.sgonline.api.response;

/** A market's live state, given in "date": "1" open, "2" close session only, "0" closed, "3" holiday. */
public class TimesNowKg extends AddMoney {

    private String date;

    public String getDate() {
        return date;
    }
}
