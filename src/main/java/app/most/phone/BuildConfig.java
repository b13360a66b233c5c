package app.most.phone;

/**
 * Build-time constants: application id, build type, edition flag and version.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean TV_EDITION = false;
    public static final String APPLICATION_ID = "ru.smfrendly.vpn";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "2.4.1";
}
