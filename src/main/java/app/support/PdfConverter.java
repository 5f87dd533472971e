/*
 * Converts HTML to a PDF through a server endpoint, saves it in the public Downloads folder as
 * name_<millis>.pdf and shows a download notification. savePdf cleans the file name and checks
 * storage permission before calling generatePdfFile, which makes the request and writes the file.
 * Both methods catch their own errors, so callers get no result.
 */
package app.support;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import app.LogHolder;
import app.config.AppConfig;
import app.config.HttpHelper;
import app.config.HttpResult;
import app.permission.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class PdfConverter {


    private static PdfConverter instance;

    private PdfConverter() {
    }


    /**
     * Lazily creates the single shared instance; synchronized so two threads cannot each create
     * one.
     */
    public synchronized static PdfConverter getInstance() {
        if (instance == null) {
            instance = new PdfConverter();
        }
        return instance;
    }


    public void generatePdfFile(Context context, String html, String filename) {
        try {
            File pdfFile = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    filename + "_" + System.currentTimeMillis() + ".pdf"
            );

            JSONObject htmlObj = new JSONObject();
            htmlObj.put("htmlContent", html);

            JSONObject testObj = new JSONObject();
            // The request body is double-encoded: the HTML object is serialized to a string and
            // stored under "body".
            testObj.put("body", htmlObj.toString());

            HttpResult result = new HttpHelper().postWithHeaders(AppConfig.getInstance().getValue("APIDOMAIN") + "/prod/htmltopdf", testObj.toString(), null);
            if (result.getStatusCode() == 200 && result.getMessage() != null) {
                JSONObject jsonObject = new JSONObject(result.getMessage());
                String jsonBody = jsonObject.getString("body");
                jsonObject = new JSONObject(jsonBody);
                String bytesData = jsonObject.getString("base64PDF");
                // The response's "body" is itself a JSON string, and its "base64PDF" field is read
                // as comma-separated decimal numbers, one per byte. Each number is cast to byte,
                // so "1, 2,300" gives 1, 2 and 44.
                String[] byteStrings = bytesData.split(",");
                byte[] byteArray = new byte[byteStrings.length];
                for (int i = 0; i < byteStrings.length; i++) {
                    byteArray[i] = (byte) Integer.parseInt(byteStrings[i].trim());
                }

                try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                    fos.write(byteArray);
                    fos.flush();
                    AppUtils.showDownloadNotification(context, pdfFile, filename + " Downloaded Successfully");
                } catch (IOException e) {
                    LogHolder.getLogger().getLogger().logError("convertHtmlToPdf Error writing PDF to file: " + e.getMessage());
                }

            } else {
                // A non-200 status or an empty message only logs the status; no file is written.
                LogHolder.getLogger().getLogger().logError("convertHtmlToPdf Failed to generate PDF: Status Code: " + result.getStatusCode());
            }

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("convertHtmlToPdf Error occurred: " + e.getMessage());

        }
    }


    /**
     * The second argument is passed through as the HTML. From API 33 no storage permission is
     * checked; below that, without WRITE_EXTERNAL_STORAGE the call only requests the permission
     * and saves nothing. The name loses backslashes, slashes, colons, asterisks, question marks,
     * quotes, angle brackets, pipes and dots, and spaces become underscores: "Report v1.2: final"
     * becomes "Report_v12_final".
     */
    public void savePdf(Context context, String url, String filename) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                generatePdfFile(context, url,filename.replaceAll("[\\\\/:*?\"<>|.]", "").replace(" ", "_"));
            } else {
                if (PermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    generatePdfFile(context, url,filename.replaceAll("[\\\\/:*?\"<>|.]", "").replace(" ", "_"));
                } else {
                    PermissionHelper.requestSinglePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }


}
