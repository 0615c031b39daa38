package com.zalvetec.sgonline.api.response;

/** A festival greeting shown at start-up. */
public class Festival {
}
