package com.Jaldania.FancyPlayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
