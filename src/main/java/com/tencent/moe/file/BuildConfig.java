package com.tencent.moe.file;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.moe.file";
  public static final String BUILD_TYPE = "release";
  public static final String BuildNo = "file_20230926151655_0.0.0.0";
  public static final boolean DebugType = true;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
