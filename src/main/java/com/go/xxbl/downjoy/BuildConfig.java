package com.go.xxbl.downjoy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
