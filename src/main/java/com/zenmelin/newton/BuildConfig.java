package com.zenmelin.newton;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "library.com.buongiorno.newton";
  @Deprecated
  public static final String PACKAGE_NAME = "library.com.buongiorno.newton";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "v1.0.2";
  // Fields from build type: release
  public static final String NEWTON_ENDPOINT_PRODUCTION = "pushreg.newton.example";
  public static final String NEWTON_ENDPOINT_SANDBOX = "pushreg-sandbox.newton.example";
}
