package me.garsavio.healthtool;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
