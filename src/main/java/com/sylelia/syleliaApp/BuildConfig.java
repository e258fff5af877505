package com.sylelia.syleliaApp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sylelia.syleliaApp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "24.11.12";
  public static final int VERSION_CODE = 1731082501;
}
