package com.talroto.donkeybus;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
