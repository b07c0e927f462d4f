package com.pelroria.im;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
