package com.tormelin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tormelin";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2024-12-17 16:01:23";
}
