package com.ixtefen.game.hdltw;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ixtefen.game.hdltw";
  public static final String FLAVOR = "armeabi";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 88282832;
  public static final String VERSION_NAME = "1.42.88.2828";
}
