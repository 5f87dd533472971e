package app.phenotype;

import android.os.IInterface;

/**
 * Stand-in for Google Play services' IPhenotypeService binder interface (not served), which
 * PhenotypeClient connects to.
 */
public interface PhenotypeService extends IInterface {
}
