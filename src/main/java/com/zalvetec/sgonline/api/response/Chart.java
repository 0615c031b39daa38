package com.zalvetec.sgonline.api.response;

/** One date of a chart: "dates" dd-MM-yyyy and the result parts as in KgGames (a slot fills those it has). */
public class Chart {

    private String dates;
    private String opan;
    private String odigi;
    private String cdigi;
    private String cpan;

    public String getDates() {
        return dates;
    }

    public String getOpan() {
        return opan;
    }

    public String getOdigi() {
        return odigi;
    }

    public String getCdigi() {
        return cdigi;
    }

    public String getCpan() {
        return cpan;
    }
}
