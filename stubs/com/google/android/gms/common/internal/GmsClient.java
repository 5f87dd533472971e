package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' GmsClient (play-services-basement, not served): the base of a
 * client for one Play services API, which says the API's service action, binder interface and
 * lowest Play services version. There is no Play services app here to bind to.
 */
public abstract class GmsClient {
    private final Context context;
    private final Looper looper;
    private final int apiId;
    private final ClientSettings settings;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    protected GmsClient(Context context, Looper looper, int apiId, ClientSettings settings,
                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.apiId = apiId;
        this.settings = settings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** Lowest Play services version the API needs. */
    public int getMinApkVersion() {
        return 0;
    }

    protected abstract String getServiceDescriptor();

    protected abstract IInterface createServiceInterface(IBinder binder);

    protected abstract String getStartServiceAction();
}
