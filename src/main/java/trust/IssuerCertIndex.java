/*
 * Indexes CA certificates by subject name so that findIssuer can fetch the candidates for a
 * certificate's issuer name and keep the first whose public key verifies its signature. The map
 * and its sets are linked, so candidates are tried in the order they were passed. A certificate
 * equal to one already indexed is dropped. Equality and hash come from the map alone.
 */
package trust;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Index certificates by subject name.
 */
public final class IssuerCertIndex implements IssuerLookup {

    private final Map issuerMap;

    /**
     * With no certificates the map is empty, and findIssuer always returns null.
     */
    public IssuerCertIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        final Map map = new LinkedHashMap<>();
        for (final X509Certificate caCert : caCerts) {
            final X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            Set set = (Set) map.get(subjectX500Principal);
            if (set == null) {
                set = new LinkedHashSet<>();
                map.put(subjectX500Principal, set);
            }
            set.add(caCert);
        }
        this.issuerMap = map;
    }

    // Returns the first indexed certificate for the issuer name whose key verifies cert, or null.
    @Override
    public final X509Certificate findIssuer(X509Certificate cert) {
        Object result;
        Intrinsics.checkNotNullParameter(cert, "cert");
        final Object issuerX500Principal = cert.getIssuerX500Principal();
        final Set set = (Set) this.issuerMap.get(issuerX500Principal);
        if (set == null) {
            return null;
        }
        final Iterator iterator = set.iterator();
        do {
            // Reset on each pass so that running out of candidates returns null.
            result = null;
            if (!iterator.hasNext()) {
                break;
            }
            Object next = iterator.next();
            X509Certificate candidate = (X509Certificate) next;
            try {
                cert.verify(candidate.getPublicKey());
                result = next;
            } catch (Exception ignore) {
                // Any verify failure, such as a signature made by another key, skips to the next
                // candidate through the loop condition.
                continue;
            }
            break;
        } while (true);
        return (X509Certificate) result;
    }

    @Override
    public final boolean equals(Object object) {
        // Map equality ignores order, so indexes built from the same certificates in any order are
        // equal.
        return object == this || (object instanceof IssuerCertIndex && Intrinsics.areEqual(((IssuerCertIndex) object).issuerMap, this.issuerMap));
    }

    @Override
    public final int hashCode() {
        return this.issuerMap.hashCode();
    }
}
