package kr.co.ralnodor.template;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.craders.hygerab2c";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "b2c";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.0.30";
}
