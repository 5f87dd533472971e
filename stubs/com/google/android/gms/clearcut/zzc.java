package com.google.android.gms.clearcut;

/**
 * Stand-in for the parcelable value of Google Play services' clearcut logger
 * (play-services-clearcut, not served) that app.parcel.ConfigCreator reads: a flag and two longs.
 */
public final class zzc {
    public final boolean flag;
    public final long first;
    public final long second;

    public zzc(boolean flag, long first, long second) {
        this.flag = flag;
        this.first = first;
        this.second = second;
    }
}
