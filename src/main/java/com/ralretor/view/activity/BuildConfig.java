package com.ralretor.view.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
