package app.buildinfo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.skyfishjy.library";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    @Deprecated
    public static final String LEGACY_APPLICATION_ID = "com.skyfishjy.library";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
}
