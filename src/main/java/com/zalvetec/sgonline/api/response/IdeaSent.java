package com.zalvetec.sgonline.api.response;

/** The reply to a submitted idea. */
public class IdeaSent {

    public boolean status;
    public String message;
}
