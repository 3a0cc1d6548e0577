package com.zendenia.OTMobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zendenia.OTMobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.5.39";
  public static final int VERSION_CODE = 3539;
}
