/*
 * Builds a self-signed RSA certificate and seals a known seed in a CMS enveloped-data structure
 * addressed to that certificate. The envelope is then handed to CmsEnvelopeUtil as a PDF string
 * inside a recipients array. The test expects verifyCertificate to accept the certificate without
 * throwing. decryptContent must recover the seed with the matching private key through the BC
 * provider. It must also remove the matched string from the list passed alongside.
 */
package cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfString;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A CMS envelope made for a test key's certificate decrypts with that key. */
@RunWith(RobolectricTestRunner.class)
public class CmsEnvelopeUtilTest {

    @Test
    public void decryptsAnEnvelopeForTheCertificate() throws Exception {
        // Registers Bouncy Castle so that the "BC" provider name given to decryptContent can be
        // resolved.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=test");
        // Validity runs from one minute before now to one hour after, so the certificate is
        // already valid when verifyCertificate checks it right after creation.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                        new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
        // The seed is encrypted with AES-128-CBC under a random content key, and that key is
        // wrapped with the certificate's RSA public key as a key-transport recipient.
        byte[] sealed = envelope.generate(new CMSProcessableByteArray("the key seed".getBytes("UTF-8")),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

        PdfString recipient = new PdfString(sealed);
        PdfArray recipients = new PdfArray(recipient);
        // The same PdfString object sits both in the array and in this list, so the emptiness
        // check at the end shows that decryptContent removed the entry it matched.
        List<PdfObject> strings = new ArrayList<>();
        strings.add(recipient);

        CmsEnvelopeUtil.verifyCertificate(certificate);
        byte[] content = CmsEnvelopeUtil.decryptContent(recipients, strings, certificate, keys.getPrivate(), "BC");

        assertArrayEquals("the key seed".getBytes("UTF-8"), content);
        assertTrue(strings.isEmpty());
    }
}
