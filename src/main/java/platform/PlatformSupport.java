/*
 * Hands out one shared instance through the Companion accessor. It builds chain cleaners that
 * reorder a server's presented certificates into a path ending at a trusted issuer. Each cleaner
 * indexes the trust manager's accepted issuers once. On every handshake it then walks upward from
 * the leaf, preferring a trusted issuer over any certificate the server sent.
 */
package platform;

import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import trust.CertificateChainCleaner;
import trust.IssuerCertIndex;

/**
 * TLS support of the platform the app runs on: builds the certificate chain cleaner for a trust
 * manager from the issuers it accepts.
 */
public class PlatformSupport {

    public static final Companion Companion = new Companion();
    private static final PlatformSupport PLATFORM = new PlatformSupport();

    public static final class Companion {
        public PlatformSupport get() {
            return PLATFORM;
        }
    }

    /**
     * The cleaner walks from the server's certificate to a trusted root: each step takes the
     * trusted issuer if there is one, else the certificate of the chain that signed the last one.
     */
    public CertificateChainCleaner createChainCleaner(X509TrustManager trustManager) {
        // The accepted issuers are read only once, when the cleaner is created.
        final IssuerCertIndex index = new IssuerCertIndex(trustManager.getAcceptedIssuers());
        return new CertificateChainCleaner() {
            @Override
            public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
                Deque<X509Certificate> queue = new ArrayDeque<>(chain);
                List<X509Certificate> result = new ArrayList<>();
                // The first presented certificate is taken as the leaf. An empty chain makes
                // removeFirst throw NoSuchElementException.
                result.add(queue.removeFirst());
                boolean foundTrusted = false;
                next:
                for (int i = 0; i < 9; i++) {
                    X509Certificate toVerify = result.get(result.size() - 1);
                    X509Certificate trusted = index.findIssuer(toVerify);
                    if (trusted != null) {
                        // A leaf that is itself the trusted certificate is not added a second
                        // time.
                        if (result.size() > 1 || !toVerify.equals(trusted)) result.add(trusted);
                        // A self-signed trusted certificate is a root, so the path is complete.
                        // Otherwise the walk continues from this trusted intermediate.
                        if (signedBy(trusted, trusted)) return result;
                        foundTrusted = true;
                        continue;
                    }
                    for (Iterator<X509Certificate> it = queue.iterator(); it.hasNext(); ) {
                        X509Certificate signer = it.next();
                        // A presented certificate is removed once it signs the current one, so it
                        // is used at most once. Certificates never used are dropped from the
                        // result.
                        if (signedBy(toVerify, signer)) {
                            it.remove();
                            result.add(signer);
                            continue next;
                        }
                    }
                    // Reaching a trusted certificate earlier is enough, even if that certificate's
                    // own issuer is not found.
                    if (foundTrusted) return result;
                    throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify.getSubjectX500Principal());
                }
                throw new SSLPeerUnverifiedException("Certificate chain too long");
            }
        };
    }

    private static boolean signedBy(X509Certificate cert, X509Certificate signer) {
        // The name match is a cheap first filter. The signature check with the signer's public key
        // decides, and any verify failure counts as not signed.
        if (!cert.getIssuerX500Principal().equals(signer.getSubjectX500Principal())) return false;
        try {
            cert.verify(signer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
