package com.galtania.babaportal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
