package com.dranoro.plugins;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jianghuand.tw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "FullApk";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.8";
}
