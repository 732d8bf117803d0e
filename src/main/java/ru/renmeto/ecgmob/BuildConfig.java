package ru.renmeto.ecgmob;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.renmeto.ecgmob";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.20";
  public static final int VERSION_CODE = 34;
}
