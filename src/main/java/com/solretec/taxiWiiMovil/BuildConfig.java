package com.solretec.taxiWiiMovil;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
