package it.ikon.isonzoxr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.ikon.isonzoxr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 22011200;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean isDemoAutoplay = false;
  public static final boolean isDemoLocation = false;
  public static final boolean isDemoReroute = false;
  public static final boolean isDemoSync = false;
  public static final boolean isDemoUnlock = false;
}
