package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter.ironsource;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zeus.gmc.sdk.mobileads.columbus.mediationadapter.ironsource";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION = "8.2.1.3-SNAPSHOT";
}
