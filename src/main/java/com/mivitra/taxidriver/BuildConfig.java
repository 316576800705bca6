package com.mivitra.taxidriver;

public final class BuildConfig {
    public static final String FLAVOR = "micabdriver";
}
