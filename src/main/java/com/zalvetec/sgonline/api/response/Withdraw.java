package com.zalvetec.sgonline.api.response;

/** A status and a message (withdrawal request, share text). */
public class Withdraw extends AddMoney {
}
