package com.galmetec.jarvis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galmetec.jarvis";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.8";
  public static final int VERSION_CODE = 9;
}
