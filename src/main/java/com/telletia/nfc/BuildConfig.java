package com.telletia.nfc;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telletia.nfc";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1.249";
  public static final int VERSION_CODE = 249;
}
