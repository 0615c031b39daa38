/*
 * Supplies integer versions for a named module, either resolved under a boolean flag or as
 * installed.
 */
package app.dynamic;

import android.content.Context;

public interface ModuleVersionSource {
    int resolveVersion(Context context, String moduleName, boolean considerUpdate);
    int installedVersion(Context context, String moduleName);
}
