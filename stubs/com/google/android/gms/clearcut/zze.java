package com.google.android.gms.clearcut;

/**
 * Stand-in for a result type of Google Play services' clearcut logger (play-services-clearcut,
 * not served), the input of app.parcel.ResultConverter.
 */
public class zze {
}
