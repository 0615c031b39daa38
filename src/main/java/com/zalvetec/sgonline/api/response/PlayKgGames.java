package com.zalvetec.sgonline.api.response;

/** The reply to a batch of bids. */
public class PlayKgGames extends AddMoney {
}
