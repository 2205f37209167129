package com.ixtara.elbas;

/**
 * Build-time configuration for the Android shell.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixtara.elbas";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.6";
    /** The web app and its server; the system property elbas.site points it elsewhere (tests, the start). */
    public static final String SITE = System.getProperty("elbas.site", "https://app.example");
}
