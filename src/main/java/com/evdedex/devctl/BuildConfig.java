package com.evdedex.devctl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdedex.devctl";
  public static final String DEVCTL_FLAVOR = "stable";
  public static final String DEVCTL_DISTRIBUTION = "web";
  public static final String DEVCTL_RELAY_URL = "https://push-relay.example";
  public static final boolean DEVCTL_SELF_UPDATE = true;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stableWeb";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String FLAVOR_channel = "stable";
  public static final String FLAVOR_dist = "web";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
