/*
 * Connects through Google Play services to the phenotype service by giving GmsClient a service
 * descriptor, a start action, a minimum APK version and a way to wrap the bound IBinder.
 * createServiceInterface returns the in-process PhenotypeService when the binder resolves to one,
 * and otherwise wraps the binder in a PhenotypeServiceProxy.
 */
package app.phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.GmsClient;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class PhenotypeClient extends GmsClient {
    @Override
    public final int getMinApkVersion() {
        // Returned to GmsClient as the lowest Play services APK version this client accepts.
        return 11925000;
    }

    public PhenotypeClient(Context context, Looper looper, ClientSettings commonApiConfig, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // 51 fills the GmsClient constructor's service id argument; the other arguments pass
        // through unchanged.
        super(context, looper, 51, commonApiConfig, connectionCallbacks, connectionFailedListener);
    }

    @Override 
    protected final String getServiceDescriptor() {
        // Kept identical to the descriptor queried in createServiceInterface, so the service name and the local lookup
        // refer to the same interface.
        return "com.google.android.gms.phenotype.internal.IPhenotypeService";
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields null rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the binder belongs to this process,
        // letting calls skip Binder transactions.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
        if (queryLocalInterface instanceof PhenotypeService) {
            return (PhenotypeService) queryLocalInterface;
        }
        // Remote case: every call goes through the proxy built on the raw binder.
        return new PhenotypeServiceProxy(iBinder);
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.phenotype.service.START";
    }
}
