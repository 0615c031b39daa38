package com.zalvetec.sgonline.api.response;

/** Login and wallet replies: "wallet" is the balance, "token" the auth token. */
public class UserLogin extends AddMoney {

    private String wallet;
    private String token;

    public String getWallet() {
        return wallet;
    }

    public String getToken() {
        return token;
    }
}
