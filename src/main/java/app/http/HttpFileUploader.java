/*
 * Sends one file as the raw body of an HTTP PUT and returns the status and, on 200, the response
 * text. Failures are logged rather than thrown, so the caller learns of them only through the
 * returned code and an empty body.
 */
package app.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import app.LogHolder;

public class HttpFileUploader {
    public static HttpResponse upload(String urlStr, File filePath) {
        StringBuffer result = null;
        int responseCode = 0;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", URLConnection.guessContentTypeFromName(filePath.getName()));
            // Both streams close before getResponseCode, so the whole file is sent before the
            // reply is read; bytes move in 4096-byte chunks.
            try (OutputStream out = connection.getOutputStream();
                 FileInputStream fis = new FileInputStream(filePath)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            responseCode = connection.getResponseCode();
            result = new StringBuffer();
            // Only 200 counts: a 201 or 204 is logged as non-OK and gives an empty body. Response
            // lines are joined without separators.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = responseReader.readLine()) != null) {
                    result.append(line);
                }
                responseReader.close();
            } else {
                LogHolder.getLogger().getLogger().logError("Server returned non-OK status:" + responseCode);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // An exception before the status is read leaves code 0 and result null, giving (0, "").
        return new HttpResponse(responseCode, result == null ? "" : result.toString());
    }

}
