package com.zalvetec.sgonline;

/**
 * Build constants.
 */
public final class BuildConfig {

    /** The backend base URL, with trailing slash. */
    public static final String API_BASE = "https://api.backend.example/api2/index.php/api/";

    public static final String SPARE_BASES = "";

    public static final String APPLICATION_ID = "com.example.app.user";

    public static final boolean LOCAL_HARNESS = false;

    public static final String BUILD_TYPE = "debug";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 13;

    public static final String VERSION_NAME = "2.2";
}
