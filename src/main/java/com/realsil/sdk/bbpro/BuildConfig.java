package com.realsil.sdk.bbpro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.realsil.sdk.bbpro";
  @Deprecated
  public static final String APPLICATION_ID = "com.realsil.sdk.bbpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 167;
  public static final String VERSION_NAME = "1.4.4";
  public static final String GROUP_ID = "com.realsil.sdk";
  public static final String ARTIFACT_ID = "rtk-bbpro";
}
