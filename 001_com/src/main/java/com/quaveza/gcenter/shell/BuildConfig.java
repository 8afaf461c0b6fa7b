package com.quaveza.gcenter.shell;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quaveza.gcenter.shell";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "online";
  public static final int VERSION_CODE = 90000000;
  public static final String VERSION_NAME = "3.0.11.000";
  // Fields from product flavor: online
  public static final String MARKET = "qtt";
  public static final String SDK_VERSION = "3.0.11.000";
}
