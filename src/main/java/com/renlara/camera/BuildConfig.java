package com.renlara.camera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renlara.camera";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.0.4";
  // Fields from build type: debug
  public static final String CLIENT_ID = "your-client-id";
  public static final String CLIENT_SECRET = "your-keycloak-client-secret";
  public static final String AUTH_BASE_URL = "https://keycloak.scanner-cloud.example";
  public static final String API_BASE_URL = "https://api_v1.scanner-cloud.example";
  public static final String DEVICE_NAME = "production-device";
}
