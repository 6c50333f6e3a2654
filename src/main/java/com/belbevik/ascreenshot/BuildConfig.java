package com.belbevik.ascreenshot;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
