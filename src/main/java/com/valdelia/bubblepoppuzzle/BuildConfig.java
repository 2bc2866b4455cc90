package com.valdelia.bubblepoppuzzle;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
