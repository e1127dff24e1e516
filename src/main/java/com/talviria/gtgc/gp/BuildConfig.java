package com.talviria.gtgc.gp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talviria.gtgc.gp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.34.0";
  public static final int VERSION_CODE = 58;
}
