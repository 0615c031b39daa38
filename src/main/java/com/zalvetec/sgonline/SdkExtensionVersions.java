package com.zalvetec.sgonline;

import android.os.ext.SdkExtensions;

/** Reads SDK extension versions by extension id. */
public abstract class SdkExtensionVersions {

    /**
     * SdkExtensions exists only from API 30, so callers must check SDK_INT before any method here.
     */
    public static int getExtension31Version() {
        return android.os.ext.SdkExtensions.getExtensionVersion(31);
    }

    public static int getExtensionDevVersion() {
        return SdkExtensions.getExtensionVersion(1000000);
    }

    public static int getExtension30Version() {
        return android.os.ext.SdkExtensions.getExtensionVersion(30);
    }
}
