/*
 * Builds a multipart/form-data request by hand over an HttpURLConnection. The constructor already
 * opens the connection and its output stream, addFile then writes one part per call, and finish
 * writes the closing boundary, reads the reply and disconnects, so finish must be the last call.
 * Part headers go through a PrintWriter in the given charset while file bytes go straight to the
 * same underlying stream, which is why each switch between them is preceded by a flush.
 */
package app.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import app.config.AppConfig;
import app.LogHolder;

/*
 * 1. To connect to http
 * 2. To get the response
 */
public class MultipartPostConnection {
    private HttpURLConnection connection;
    /**
     * Built from the current time in milliseconds between "===" markers; the same value goes in
     * the Content-Type header and every part delimiter.
     */
    private String boundary;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;
    private HttpMethod method;

    public MultipartPostConnection(String requestURL, String charset) throws IOException {
        this(requestURL, charset, HttpMethod.POST);
    }

    /**
     * Does the network setup in the constructor, so an IOException here leaves no usable object.
     */
    public MultipartPostConnection(String requestURL, String charset, HttpMethod method) throws IOException {
        this.charset = charset;
        this.method = method;
        connect(requestURL);
    }

    private void connect(String requestURL) throws IOException {
        final String userAgentDetail = AppConfig.getInstance().getValue("useragentdetail");
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod(method.name());
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", userAgentDetail);
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFile(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // append does not trigger the PrintWriter's autoflush, so without this flush the headers
        // could reach the stream after the file bytes.
        writer.flush();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();
        writer.append("\r\n");
        writer.flush();
    }

    public HttpResponse finish() {
        int responseCode = 0;
        StringBuffer response = null;
        try {
            // The CRLF that ends the last part (addFile) opens the closing boundary; another one
            // would become part of the file.
            writer.append("--" + boundary + "--").append("\r\n");
            // Closing the writer also flushes and closes the request stream, which must happen
            // before getResponseCode.
            writer.close();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = connection.getInputStream();
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream));
                String line = "";
                response = new StringBuffer();
                while ((line = responseReader.readLine()) != null) {
                    // Blank lines are dropped and the rest joined with no separator; non-200
                    // replies leave the body empty.
                    if (line.trim().length() > 0) {
                        response.append(line);
                    }
                }
                responseReader.close();
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpURLPOSTConnection Exception" + e.getMessage());
        } finally {
            // Runs even on failure; an exception before the status arrives returns code 0.
            connection.disconnect();
        }
        return new HttpResponse(responseCode, response == null ? "" : response.toString());
    }
}
