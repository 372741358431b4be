package dev.calvatix.app;

/**
 * Application-wide build constants.
 *
 * DEBUG is the "are we in a debug build?" flag. Use it to gate
 * developer-only surfaces that must not ship in a release.
 *
 * APPLICATION_ID is the install identity.
 *
 * VERSION_NAME / VERSION_CODE track the app's release version.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.calvatix.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.2.1";
  public static final int VERSION_CODE = 3;
}
