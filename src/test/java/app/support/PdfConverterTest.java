package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.elvonia.core.webshell.IJavascript;
import com.elvonia.iTutor2.MainActivity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.net.URI;

import app.config.AppConfig;
import platform.PlatformStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's savePdf: an HTML string comes back from the conversion service as a PDF file. */
@RunWith(RobolectricTestRunner.class)
public class PdfConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savesTheHtmlAsAPdfInDownloads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String domain = AppConfig.getInstance().getValue("APIDOMAIN");
        IJavascript page = (IJavascript) shadowOf(activity.getWebview()).getJavascriptInterface("Platform");
        PlatformStandIn server = new PlatformStandIn(new File("stubs/platform/data"), tmp.newFolder("store"))
                .start(URI.create(domain).getPort());
        try {
            page.savePdf("<h1>Week 3 results</h1><p>All passed</p>", "Week 3: report");
        } finally {
            server.stop();
        }

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith("Week_3_report_") && name.endsWith(".pdf"));
        assertEquals(1, saved.length);
        PdfReader reader = new PdfReader(saved[0].getPath());
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Week 3 results"));
    }
}
