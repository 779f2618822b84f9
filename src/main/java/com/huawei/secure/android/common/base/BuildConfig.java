package com.huawei.secure.android.common.base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.huawei.secure.android.common.base";
  /**
   * @deprecated
   * @see .LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String DEPRECATED_LIBRARY_PACKAGE_NAME = "com.huawei.secure.android.common.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10200310;
  public static final String VERSION_NAME = "1.2.0.310";
}
