package com.vallenix.truman;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallenix.truman.gwy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gwyOnlineVallenix";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String FLAVOR_channel = "vallenix";
  public static final String FLAVOR_courseSet = "gwy";
  public static final String FLAVOR_server = "online";
  public static final int COURSE_SET_ID = 1;
  public static final String COURSE_SET_PREFIX = "gwy";
  public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
  public static final String BD_SERVICE_API_KEY = "YOUR_BD_SERVICE_API_KEY";
}
