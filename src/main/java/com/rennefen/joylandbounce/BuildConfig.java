package com.rennefen.joylandbounce;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
