package de.elmetix.healthcoach;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.elmetix.healthcoach";
  public static final String BUILD_TYPE = "release";
  public static final String CLASSIC_ARCHIVE = "ARCHIVE_PASSWORD_PLACEHOLDER";
  public static final String CLASSIC_SHARED_PREF = "SHARED_PREF_PASSWORD_PLACEHOLDER";
  public static final int VERSION_CODE = 2025082501;
  public static final String VERSION_NAME = "3.0";
}
