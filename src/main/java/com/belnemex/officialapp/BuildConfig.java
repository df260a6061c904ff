package com.belnemex.officialapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
