package com.zalvetec.sgonline.api.response;

/** The reply to one bid. */
public class PlayGames extends AddMoney {
}
