/*
 * Defines the chain-cleaning contract. The static Companion instance offers a create method that
 * rejects a null trust manager and delegates to the platform support object's createChainCleaner.
 */
package trust;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import javax.net.ssl.X509TrustManager;

import platform.PlatformSupport;

/**
 * Cleans certificate chains; an instance for a trust manager is obtained from the platform.
 */
public abstract class CertificateChainCleaner {

    public static final Companion Companion = new Companion(null);

    public abstract List clean(List chain, String hostname) throws javax.net.ssl.SSLPeerUnverifiedException;

    public static final class Companion {
        /**
         * The marker argument is ignored; it only lets the static field call the private
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final CertificateChainCleaner create(X509TrustManager trustManager) {
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            return PlatformSupport.Companion.get().createChainCleaner(trustManager);
        }
    }
}
