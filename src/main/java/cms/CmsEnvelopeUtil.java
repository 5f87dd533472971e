/*
 * Decrypts CMS enveloped data held in a PDF array with Bouncy Castle, picking the recipient entry
 * that matches a certificate and opening it with the paired private key. Checked failures in both
 * methods are rethrown unchecked as ExceptionConverter.
 */
package cms;

import com.lowagie.text.ExceptionConverter;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfObject;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public abstract class CmsEnvelopeUtil {

    public static void verifyCertificate(Certificate certificate) {
        // Parsing fails for certificates that are not valid X.509 encodings.
        try {
            new X509CertificateHolder(certificate.getEncoded());
        } catch (CertificateEncodingException | IOException ex) {
            throw new ExceptionConverter(ex);
        }
    }

    /**
     * Returns the content from the last array element that holds a matching recipient, or null
     * when the array is empty or nothing matches. The key must be a PrivateKey, and provider names
     * the JCE provider used for decryption.
     */
    public static byte[] decryptContent(PdfArray box, List values, Certificate certificate, Key key, String provider) {
        byte[] content = null;

        for (final PdfObject x : (List<PdfObject>) box.getElements()) {
            // Each element is taken out of values before it is parsed, so the caller's list loses
            // it even if decryption later fails.
            values.remove(x);
            try {
                final RecipientInformationStore recipients = new CMSEnvelopedData(x.getBytes())
                        .getRecipientInfos();

                for (final RecipientInformation y : (Collection<RecipientInformation>) recipients.getRecipients()) {
                    if (y.getRID().match(new X509CertificateHolder(certificate.getEncoded()))) {
                        content = y.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) key).setProvider(provider));
                        // This break leaves only the recipient loop; later array elements are
                        // still parsed, and a later match replaces content.
                        break;
                    }
                }
            } catch (Exception ex) {
                throw new ExceptionConverter(ex);
            }
        }

        return content;
    }

}
