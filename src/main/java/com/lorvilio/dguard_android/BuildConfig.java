package com.lorvilio.dguard_android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.seventh.alltech";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alltech";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "4.3.44";
  // Fields from product flavor: alltech
  public static final String application = "alltech";
  public static final String cnpj = "00000000000000";
}
