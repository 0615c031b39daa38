/*
 * Wraps a dex path in a delegate-last loader, so classes in that path take precedence over the
 * parent's.
 */
package app.dynamic;

import dalvik.system.DelegateLastClassLoader;

public abstract class ClassLoaderFactory {
	public static DelegateLastClassLoader createDelegateLoader(ClassLoader parent, String dexPath) {
		// The constructor takes the dex path first and the parent second.
		return new DelegateLastClassLoader(dexPath, parent);
	}

	public static void prepare() {
	}
}
