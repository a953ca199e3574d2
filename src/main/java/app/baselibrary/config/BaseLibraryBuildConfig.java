/*
 * Compile-time constants naming the base library's package, a release build with debugging off,
 * and version 1.0, code 1.
 */
package app.baselibrary.config;

public final class BaseLibraryBuildConfig {
	public static final String LIBRARY_PACKAGE_NAME = "com.example.baselibrary";
	public static final boolean DEBUG = false;
	public static final String BUILD_TYPE = "release";
	public static final String VERSION_NAME = "1.0";
	public static final int VERSION_CODE = 1;
}
