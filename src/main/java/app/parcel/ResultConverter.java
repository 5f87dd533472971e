package app.parcel;

import com.google.android.gms.clearcut.zze;

import app.sync.SyncState;

public interface ResultConverter {
    SyncState convert(zze source);
}
