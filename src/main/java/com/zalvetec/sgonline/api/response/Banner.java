package com.zalvetec.sgonline.api.response;

/** The promo banner: "freq" is "once" or "daily", "ver" its version. */
public class Banner {

    public boolean on;
    public String url;
    public String title;
    public String freq;
    public int ver;
}
