package com.zalvetec.sgonline.api.response;

/** Login and wallet replies: "wallet" is the balance, "token" the auth token. */
public class UserLogin {

    private String status;
    private String message;
    private String wallet;
    private String token;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getWallet() {
        return wallet;
    }

    public String getToken() {
        return token;
    }
}
