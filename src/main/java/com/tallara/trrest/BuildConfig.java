package com.tallara.trrest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tallara.trrest";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25348;
  public static final String VERSION_NAME = "v2024.0";
}
