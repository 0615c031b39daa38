/*
 * Holds an admin-edited text reply: a status string and the text itself.
 */
package com.zalvetec.sgonline.api.response;

/** An admin-edited text, in "value". */
public class AppText {

    private String status;
    public String value;

    public String getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }
}
