package app.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.config.CommonUtils;
import app.dialogs.ProgressDialogHelper;
import app.http.HttpUtils;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Phrase;

import com.elvonia.core.CoreApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Downloads a PDF, stamps the username on every page, opens the share chooser and deletes the
 * downloaded original. Input is one JSON string with "url" and "username".
 */
public class PdfShareTask extends AsyncTask {
    private Context context;  // Required for context-based operations
    String username = "";
    String pdfPath = "";

    public PdfShareTask(Context activity) {
        this.context = activity;
    }

    /**
     * Runs off the UI thread. Only the first parameter is read.
     */
    protected Object doInBackground(Object[] strings) {
        return downloadPdf((String[]) strings);
    }

    /**
     * Runs on the UI thread. A null path skips stamping and sharing.
     */
    protected void onPostExecute(Object path) {
        finishPdfDownload((String) path);
    }

    protected void onPreExecute() {
        super.onPreExecute();
        ProgressDialogHelper.getInstance().setActivity(CoreApplication.getActivity());
        ProgressDialogHelper.getInstance().showOnUiThread("");
    }

    // Main logic for downloading the PDF
    protected String downloadPdf(String... params) {
        String jsonPdfInfo = params[0];
        try {
            JSONObject jsonObject = new JSONObject(jsonPdfInfo);
            String pdfUrl = jsonObject.getString("url");
            this.username = jsonObject.getString("username");
            String pdfPath = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    CommonUtils.getCurrentTimeMillis() + ".pdf"
            ).getAbsolutePath();
            // Kept in a field so finishPdfDownload can delete the original after sharing.
            this.pdfPath = pdfPath;

            // Download the PDF from the URL using HttpUtils
            HttpUtils.downloadFile(pdfUrl, pdfPath, false);
            return pdfPath;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // Once the PDF is downloaded, process it
    protected void finishPdfDownload(String pdfPath) {
        if (pdfPath != null) {
            String stampPdf = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    CommonUtils.getCurrentTimeMillis() + ".pdf"
            ).getAbsolutePath();

            // stampPdfPages swallows its own errors and deletes any partial output, so sharing runs
            // only when the stamped copy exists. Only the original
            // is deleted next; the stamped copy stays for the share target to read.
            stampPdfPages(pdfPath, stampPdf, username);
            if (new File(stampPdf).exists()) {
                sharePdfFile(stampPdf);
            }
            // Delete the downloaded PDF file
            CommonUtils.deleteRecursively(this.pdfPath);
        }
        ProgressDialogHelper.getInstance().dismissOnUiThread();
    }


    // Method to stamp pages in the PDF
    private void stampPdfPages(String inputPdfPath, String outputPdfPath, String stampText) {
        try {
            PdfReader reader = new PdfReader(inputPdfPath);
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));
            // 12 pt Helvetica with Cp1252 encoding.
            Font font = new Font(BaseFont.createFont("Helvetica", "Cp1252",
                    false), 12.0F);

            // Go through the pages and stamp text on each page
            int numPages = reader.getNumberOfPages();
            // Pages are numbered from 1.
            for (int pageNum = 1; pageNum <= numPages; pageNum++) {
                PdfContentByte page = stamper.getOverContent(pageNum);

                // Define the position to stamp the text
                Rectangle pageInfo = reader.getPageSize(pageNum);
                // Half the page width, e.g. a 612-wide page gives x = 306.
                float x = (pageInfo.getWidth() / 2);  // Center the text horizontally on the page
                float y = pageInfo.getBottom(5.0F);

                ColumnText.showTextAligned(page, 1, new Phrase(stampText, font), x, y, 0);
            }

            stamper.close();  // Close the stamper
            reader.close();   // Close the reader
        } catch (Exception e) {
            e.printStackTrace();
            new File(outputPdfPath).delete();
        }
    }


    // Method to share the PDF file using Android share dialog
    private void sharePdfFile(String pdfPath) {
        File pdfFile = new File(pdfPath);
        // The authority is the package name, so a FileProvider with that authority must cover this
        // path. Otherwise getUriForFile throws IllegalArgumentException.
        Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName(), pdfFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  // Allow temporary read access to the file

        context.startActivity(Intent.createChooser(shareIntent, "Share PDF"));
    }

}
