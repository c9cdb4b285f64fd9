package uni.UNI0BA0120;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI0BA0120";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 291;
  public static final String VERSION_NAME = "9.1.31";
}
