/*
 * Picks a load result for a named module, consulting the given version source.
 */
package app.dynamic;

import android.content.Context;

public interface ModuleSelector {
    LoadResult select(
        Context context,
        String moduleName,
        ModuleVersionSource versionSource
    );
}
