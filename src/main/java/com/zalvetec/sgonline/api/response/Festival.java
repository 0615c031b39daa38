package com.zalvetec.sgonline.api.response;

/** A festival greeting shown at start-up; "on" is false when there is none today. */
public class Festival {

    public boolean on;
    public String emoji;
    public String greeting;
    public String text;
}
