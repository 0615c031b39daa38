package com.zalvetec.sgonline.api.response;

/** The user's profile; "div_id" is the member id. */
public class Profile extends AddMoney {

    private String name;
    private String div_id;

    public String getName() {
        return name;
    }

    public String getDiv_id() {
        return div_id;
    }
}
