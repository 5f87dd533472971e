/*
 * Expects CertificateChainCleaner.clean to rebuild a server chain from the leaf up to a root that
 * the trust manager accepts, and to throw SSLPeerUnverifiedException when no accepted root signs
 * the chain. Certificates are built with Bouncy Castle from fresh RSA keys, and the trust manager
 * matters only through the roots it reports as accepted issuers.
 */
package trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** The cleaner walks a server chain up to a trusted root and refuses one without it. */
public class CertificateChainCleanerTest {

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Valid from a minute ago for an hour, so it is current while the test runs, and signed with
     * SHA256withRSA by signer under the issuer name given.
     */
    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, int serial) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
                new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * Both check methods accept any chain, so trust can come only from the roots returned by
     * getAcceptedIssuers.
     */
    private static X509TrustManager trusting(final X509Certificate... roots) {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return roots; }
        };
    }

    @Test
    public void buildsTheChainToTheTrustedRootAndRefusesAnUntrustedOne() throws Exception {
        KeyPair rootKeys = keys(), midKeys = keys(), leafKeys = keys(), otherKeys = keys();
        X509Certificate root = cert("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), 1);
        X509Certificate mid = cert("CN=Mid", midKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), 2);
        X509Certificate leaf = cert("CN=server", leafKeys.getPublic(), "CN=Mid", midKeys.getPrivate(), 3);
        // Same subject name as root but made from its own key, so only a signature check can tell
        // the two apart.
        X509Certificate other = cert("CN=Root", otherKeys.getPublic(), "CN=Root", otherKeys.getPrivate(), 4);
        // Names Root as issuer but is signed by the other key, so it links to nothing on the path
        // from leaf to the trusted root.
        X509Certificate stranger = cert("CN=Stray", otherKeys.getPublic(), "CN=Root", otherKeys.getPrivate(), 5);

        CertificateChainCleaner cleaner = CertificateChainCleaner.Companion.create(trusting(root));

        // Stranger is expected to be dropped, and root, which is absent from the input, to be
        // appended from the trust manager.
        assertEquals(Arrays.asList(leaf, mid, root), cleaner.clean(Arrays.asList(leaf, stranger, mid), "localhost"));
        try {
            // Mid names CN=Root as its issuer, but other's key did not sign it, so this chain
            // reaches no trusted root.
            CertificateChainCleaner.Companion.create(trusting(other)).clean(Arrays.asList(leaf, mid), "localhost");
            fail("a chain without a trusted root was accepted");
        } catch (SSLPeerUnverifiedException expected) {
        }
        // A lone trusted root is expected back once, not doubled.
        assertEquals(Collections.singletonList(root), cleaner.clean(Collections.singletonList(root), "localhost"));
    }
}
