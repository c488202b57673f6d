package com.velrelia.android.message;

public class BuildConfig {
    public static boolean DEBUG = true;
}
