/*
 * Turns a zze into whatever object an implementation produces.
 */
package app.parcel;

import com.google.android.gms.clearcut.zze;


public interface ResultConverter {
    Object convert(zze source);
}
