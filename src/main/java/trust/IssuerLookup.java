package trust;

import java.security.cert.X509Certificate;

/**
 * Finds the trusted certificate that issued a certificate.
 */
public interface IssuerLookup {
    /** The trusted issuer whose key verifies cert, or null. */
    X509Certificate findIssuer(X509Certificate cert);
}
