package com.zalvetec.sgonline.api.response;

/** The latest build: "message" its versionCode, "api_limit" the APK url, "api_sts" the notes. */
public class GetUPI extends AddMoney {

    private String api_limit;
    private String api_sts;

    public String getApi_limit() {
        return api_limit;
    }

    public String getApi_sts() {
        return api_sts;
    }
}
