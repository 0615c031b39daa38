package com.zalvetec.sgonline.api.response;

/** The reply to a registration; "pending" when the account awaits approval. */
public class Register extends AddMoney {

    public boolean pending;
}
