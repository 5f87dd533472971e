package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: names one service an API client can use, with its options type. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
