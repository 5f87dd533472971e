package app.phenotype;

import android.os.IBinder;

/**
 * Stand-in for Google Play services' IPhenotypeService proxy (not served): the remote binder
 * under the Phenotype interface descriptor.
 */
public class PhenotypeServiceProxy extends BaseServiceProxy implements PhenotypeService {
    PhenotypeServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.phenotype.internal.IPhenotypeService");
    }
}
