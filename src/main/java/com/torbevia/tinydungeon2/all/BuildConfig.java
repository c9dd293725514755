package com.torbevia.tinydungeon2.all;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
