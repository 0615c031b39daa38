package com.zalvetec.sgonline.api.response;

/** A notice of the notice board; "id" is numeric, the highest is the newest. */
public class Notice {

    private String id;
    private String msg;
    private String dates;
    private String times;

    public String getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public String getDates() {
        return dates;
    }

    public String getTimes() {
        return times;
    }
}
