package com.elronex.mhfu;

/**
 * The identity of the build: the game, its region and the version.
 */
public final class BuildConfig {
  // identity
  public static final String GAME_TITLE     = "Monster Hunter Freedom Unite";
  public static final String GAME_ID        = "ULES01213";
  public static final String GAME_ID_DASH   = "ULES-01213";
  public static final boolean EBOOT_ON_DISC = false;
  public static final long EBOOT_SIZE       = 1910384L;
  public static final int  EBOOT_CODE_END   = 0x10e6b8;
  public static final String REGION_NAME    = "Europe";
  public static final String REGION_TAG     = "EU";
  public static final boolean UNIVERSAL = true;

  // version
  public static final String VERSION_NAME = "0.4.7";
  public static final int VERSION_CODE = 15;

  // build
  public static final String APPLICATION_ID = "com.elronex.mhfu";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
