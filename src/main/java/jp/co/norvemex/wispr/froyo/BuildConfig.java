package jp.co.norvemex.wispr.froyo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.norvemex.wispr.froyo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 1400404;
  public static final String VERSION_NAME = "4.0.1";
}
