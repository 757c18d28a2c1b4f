package com.miretor.navidrome;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.miretor.navidrome";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 555;
    public static final String VERSION_NAME = "1.5.0.555";
}
