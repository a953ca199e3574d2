package app.build;

public final class BuildInfo {
	/**
	 * The flavor name, static string
	 */
	public static final String FLAVOR = "";
	/**
	 * The build type, static string
	 */
	public static final String BUILD_TYPE = "release";
	/**
	 * The debug state, static boolean
	 */
	public static final boolean DEBUG = false;
	/**
	 * The version code, static int
	 */
	public static final int VERSION_CODE = 23;
	/**
	 * The version name, static string
	 */
	public static final String VERSION_NAME = "2.0.0";
	/**
	 * The build suffix, static string
	 */
	public static final String BUILD_SUFFIX = "";	
}
