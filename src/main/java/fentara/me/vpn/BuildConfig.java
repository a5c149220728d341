package fentara.me.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "outbyte.com.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "outbyte";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.5";
  public static final boolean isScreenSavedEnable = true;
  public static final String BUILD_VARIANT = "vpno";
}
