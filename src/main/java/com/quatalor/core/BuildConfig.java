package com.quatalor.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatalor.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fillrEmbeddedQuadpayLite";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "5.2.1";
  public static final boolean DOWNLOAD_SCHEMA = true;
  public static final boolean ENV_PROD = true;
  public static final String FILLR_API_HOST = "https://api.formservice.example";
  public static final boolean FILLR_QA = false;
  public static final String FLAVOUR = "fillrEmbedded";
  public static final boolean FEATURE_FLAG_GOOGLE_AUTH = false;
}
