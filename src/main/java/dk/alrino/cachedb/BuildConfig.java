package dk.alrino.cachedb;

public final class BuildConfig {
  public static final String APPLICATION_ID = "dk.alrino.cachedb";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 168;
  public static final String VERSION_NAME = "1.9.6";
  public static final String USAGE_APP_KEY = "YOUR_USAGE_APP_KEY";
}
