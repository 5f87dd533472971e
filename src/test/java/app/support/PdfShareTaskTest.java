package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.elvonia.core.webshell.IJavascript;
import com.elvonia.iTutor2.MainActivity;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import app.config.AppConfig;
import platform.PlatformStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The page's sharePdf: a PDF from the platform comes back stamped with the user's name and shared. */
@RunWith(RobolectricTestRunner.class)
public class PdfShareTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stampsTheUserNameOnEveryPageAndShares() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String domain = AppConfig.getInstance().getValue("APIDOMAIN");
        IJavascript page = (IJavascript) shadowOf(activity.getWebview()).getJavascriptInterface("Platform");
        File data = tmp.newFolder("data");
        File handout = new File(data, "pdf/handout.pdf");
        handout.getParentFile().mkdirs();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(handout));
        document.open();
        document.add(new Paragraph("Lesson one"));
        document.newPage();
        document.add(new Paragraph("Lesson two"));
        document.close();
        PlatformStandIn server = new PlatformStandIn(data, tmp.newFolder("store")).start(URI.create(domain).getPort());
        // As on a device, the public folders lie under the external storage root that FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());

        Intent chooser = null;
        try {
            page.sharePdf("{\"url\":\"" + domain + "/pdf/handout.pdf\",\"username\":\"Asha Rao\"}");
            for (int i = 0; i < 200 && chooser == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
                else if (next == null) Thread.sleep(50);
            }
        } finally {
            server.stop();
        }

        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri stamped = share.getParcelableExtra(Intent.EXTRA_STREAM);
        PdfReader reader = new PdfReader(activity.getContentResolver().openInputStream(stamped));
        assertEquals(2, reader.getNumberOfPages());
        for (int n = 1; n <= 2; n++) {
            assertTrue(new PdfTextExtractor(reader).getTextFromPage(n).contains("Asha Rao"));
        }
    }
}
