package com.elletix.motorcycle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elletix.motorcycle.googleplay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google-max";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.0.53";
  public static final String TEST = "XXX";
}
