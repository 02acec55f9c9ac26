package com.evleto.cybersecurity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
