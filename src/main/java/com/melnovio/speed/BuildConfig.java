package com.melnovio.speed;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnovio.speed.buka77";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "buka77";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String BE_HOST = "https://backend.example";
  public static final String HOST = "https://redirect.example/Entry";
}
