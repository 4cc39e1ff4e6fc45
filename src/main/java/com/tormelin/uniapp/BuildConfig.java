package com.tormelin.uniapp;

public final class BuildConfig {
      /** Build type. */
    public static final String BUILD_TYPE = "release";
      /** Build time. */
    public static final String BUILD_TIME = "2024-12-17 16:01:24";
      /** Debug enabled. */
    public static final boolean DEBUG = false;
      /** Library package name. */
    public static final String LIBRARY_PACKAGE_NAME = "com.tormelin.uniapp";
}
