/*
 * Static helpers that query SdkExtensions for the extension level of the R and S platform releases
 * and of AdServices.
 */
package com.zalvetec.sgonline;

import android.os.Build;
import android.os.ext.SdkExtensions;

/** Reads SDK extension versions by extension id. */
public abstract class SdkExtensionVersions {

    /**
     * SdkExtensions exists only from API 30, so callers must check the SDK level before calling
     * these.
     */
    public static int getExtension31Version() {
        return android.os.ext.SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    }

    public static int getAdServicesExtensionVersion() {
        return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
    }

    public static int getExtension30Version() {
        return android.os.ext.SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
