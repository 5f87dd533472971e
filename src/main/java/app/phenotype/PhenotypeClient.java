package app.phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.GmsClient;

import w4.f_2;

public final class PhenotypeClient extends GmsClient {
    @Override
    public final int n() {
        return 11925000;
    }

    public PhenotypeClient(Context context, Looper looper, z4.c_2 commonApiConfig, f_2.b_2 connectionCallbacks, f_2.c_2 connectionFailedListener) {
        super(context, looper, 51, commonApiConfig, connectionCallbacks, connectionFailedListener);
    }

    @Override 
    protected final String J() {
        // Kept identical to the descriptor queried in x, so the service name and the local lookup
        // refer to the same interface.
        return "com.google.android.gms.phenotype.internal.IPhenotypeService";
    }

    @Override
    protected final IInterface x(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
        if (queryLocalInterface instanceof PhenotypeService) {
            return (PhenotypeService) queryLocalInterface;
        }
        return new PhenotypeServiceProxy(iBinder);
    }

    @Override
    protected final String K() {
        return "com.google.android.gms.phenotype.service.START";
    }
}
