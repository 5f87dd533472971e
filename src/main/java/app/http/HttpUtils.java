/*
 * Downloads files and performs text GET and POST requests over HttpURLConnection, sharing static
 * timeouts, configuration lookups, a logger and a download controller. Both download methods can
 * first probe an HTTPS URL with redirects disabled to read a 301, 302 or 303 Location. They then
 * stream the body into "<output>.part", writing through a cipher stream for media paths and
 * encrypted image paths, compare the written size with the expected total, and move the part to
 * its final name, copying or renaming the name when configured. rangeDownload also resumes: it
 * keeps the total size in "<output>.len", asks for the remaining bytes with a Range header, and
 * polls the controller after every buffer for cancel or pause. Most failures come back as an
 * HttpResponse holding a status code chosen by the method rather than as an exception.
 */
package app.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import app.FileUtils;
import app.LogHolder;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.DownloadControl;
import app.config.Logger;
import crypto.CipherFactory;
import crypto.CryptoUtils;

public abstract class HttpUtils {

    /**
     * Timeouts in milliseconds (30 s read, 12 s connect), read afresh by every request method, so
     * assigning either changes all later requests in the process.
     */
    public static int readTimeout = 30000;
    public static int connectTimeout = 12000;
    /**
     * These static fields are filled once at class load from the LogHolder and AppConfig
     * singletons, so those must be ready before HttpUtils is first touched.
     */
    private static DownloadControl downloadControl = LogHolder.getLogger().getDownloadManager();
    private static Logger logger = LogHolder.getLogger().getLogger();
    private static AppConfig config = AppConfig.getInstance();
    private static String tag = "HTTPUtils";

    /**
     * Synchronized on the class, so at most one downloadFile call runs at a time, while the other
     * static methods here can run alongside it. The body is streamed to "<output>.part" and
     * renamed only after its size matches Content-Length, so a partly written file never sits
     * under outputPath. Statuses 400, 403, 404, 304 and 416 are returned with the part deleted,
     * and any other status besides 200 or 206 is returned with the part left in place.
     */
    public static synchronized HttpResponse downloadFile(String urlText, String outputPath, final boolean isNetworkAvailable) {
        URL url;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        int responseCode = 0;
        String actualUrlText = urlText;
        try {
            url = new URL(urlText);
            // Only URLs starting with exactly "https" or "HTTPS" are probed, and hosts containing
            // the given substring skip the probe. For 301, 302 or 303 probeRedirect puts the
            // Location header in body, which replaces actualUrlText for the log lines below.
            if ((urlText.startsWith("https") || urlText.startsWith("HTTPS"))) {
                if (!url.getHost().contains("s3.ap-southeast-1.amazonaws.com")) {
                    HttpResponse httpResponse = HttpUtils.probeRedirect(urlText);
                    if (httpResponse.statusCode != 200 &&
                            (httpResponse.statusCode == 302 ||
                                    httpResponse.statusCode == 301 ||
                                    httpResponse.statusCode == 303)) {
                        actualUrlText = httpResponse.body;
                    }
                }
            }

            LogHolder.getLogger().getLogger().logInfo("HttpURLConnection downloadFile : " + actualUrlText);

            String newfilepath = outputPath;
            // The ".part" sibling is the staging file for the whole transfer, and the later
            // branches rename or copy it into outputPath.
            File f = new File(newfilepath + ".part");

            FileUtils.createParentDirectories(outputPath);

            String userAgentStr = config.getValue("useragentdetail");
            // find() with the "(.*)" prefix matches the extension anywhere in the path, not only
            // at its end, so "a.jpg.tmp" counts as an image too. Only image paths are checked with
            // CommonUtils.isEncryptedFile.
            boolean isThumbImage = (Pattern.compile("(.*)(\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE)).matcher(outputPath).find();
            boolean isEncrypted = false;
            if (isThumbImage) {
                isEncrypted = CommonUtils.isEncryptedFile(outputPath);
            }
            // Media paths (.ts, .mp3, .mp4, .emp4, any case) are always written through the cipher
            // stream. A leftover media part of 65536 bytes or less is deleted before the new
            // transfer starts.
            boolean isHLSDownload = (Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE)).matcher(outputPath).find();
            if (isHLSDownload && f.length() <= 65536 && f.exists()) {
                f.delete();
            }
            // Accept-Encoding gzip lets the server compress the body, which is unwrapped below.
            // Setting http.keepAlive through System.setProperty is JVM-wide, so it also applies to
            // every later connection in the process.
            urlConnection = (HttpURLConnection) url.openConnection();
            {
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                urlConnection.addRequestProperty("Cache-Control", "no-cache");
                urlConnection.addRequestProperty("Referer", AppConfig.getInstance().getValue("APIDOMAIN"));
                urlConnection.setRequestProperty("User-Agent", userAgentStr);
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                System.setProperty("http.keepAlive", "false");
                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(true);
            }

            // getResponseCode sends the request. getContentLength gives -1 when the server sends
            // no length, and such a download then fails the size check below unless the body is
            // gzip.
            responseCode = urlConnection.getResponseCode();
            long ContentFileSize = urlConnection.getContentLength();

            if (responseCode == 400 || responseCode == 404 || responseCode == 304 || responseCode == 403
                    || responseCode == 416) {
                urlConnection.disconnect();
                if (f.exists()) {
                    f.delete();
                }
                logger.logInfo(tag + " \nResponse code = " + responseCode
                        + "\n ContentFileSize ="
                        + ContentFileSize);
                HttpResponse httpResponse = new HttpResponse(responseCode, "");
                return httpResponse;
            } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                urlConnection.disconnect();
                logger.logInfo("Response code is : "+responseCode+"\n"+actualUrlText);
                return new HttpResponse(responseCode, "");
            }

            // The match on "gzip" is exact and case-sensitive, so any other encoding value is read
            // as raw bytes.
            if ("gzip".equals(urlConnection.getContentEncoding())) {
                in = new GZIPInputStream(urlConnection.getInputStream());
            } else {
                in = urlConnection.getInputStream();
            }
            // Plain targets are opened with append false, so each call rewrites the part from byte
            // 0. Media and encrypted image targets run CryptoUtils.initKey("content") just before
            // the cipher stream is opened.
            if (!isHLSDownload && !isEncrypted) {
                out = new FileOutputStream(f, false);
            } else {
                CryptoUtils.initKey("content");
                out = CipherFactory.openOutputStream(f.getAbsolutePath());
            }

            // Copies in 1 KB chunks and flushes after each chunk, so the bytes received so far are
            // on disk if a read fails partway.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
            }
            out.flush();
            out.close();
            // already closed; the finally block must not flush it again
            out = null;

            // The cipher output is compared after removing 16 bytes above the thresholds. For
            // example, a 100000-byte media part is checked as 99984 against Content-Length, and a
            // 3000-byte encrypted image as 2984, while a 2048-byte encrypted image is compared
            // unchanged.
            long fileSize = f.length();
            if (isHLSDownload && fileSize > 65536) {
                fileSize -= 16;
            } else if (isEncrypted && fileSize > 2048) {
                fileSize -= 16;
            }
            // On a mismatch the .part is deleted, so the next call starts over. For a gzip body
            // Content-Length counts the compressed bytes, so the sizes are not compared.
            if (!"gzip".equals(urlConnection.getContentEncoding()) && ContentFileSize != fileSize) {
                CommonUtils.deleteRecursively(f.getAbsolutePath());
                return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
            } else {
                // Any existing file at outputPath is removed first, so each rename below moves the
                // part onto a free name.
                File file = new File(outputPath);
                if (file.exists()) {
                    file.delete();
                }

                boolean isEnc;
                // Encryption is looked up for the path only when the "encryptedfilelist" config
                // value is non-empty. Otherwise every download takes the plain rename at the end.
                if (!config.getValue("encryptedfilelist").isEmpty()) {
                    isEnc = CommonUtils.isEncryptedFile(outputPath);
                } else {
                    isEnc = false;
                }

                if (isEnc) {
                    CryptoUtils.initKey("content");
                    // .zip targets are renamed and passed to FileUtils.relocateFile. .quiz and
                    // .pdf targets are renamed, then recoverTempFiles runs on the path and
                    // relocateEncodedFile on its parent directory.
                    if (outputPath.endsWith(".zip")) {
                        f.renameTo(file);
                        FileUtils.relocateFile(outputPath);
                    } else if (outputPath.endsWith(".quiz") || outputPath.endsWith(".pdf")) {
                        f.renameTo(file);
                        FileUtils.recoverTempFiles(outputPath);
                        FileUtils.relocateEncodedFile(file.getParent());
                    } else {
                        // Bytes already written through the cipher are renamed as they are. Plain
                        // bytes are copied to ".temp" by CryptoUtils.copyFile and renamed, so the
                        // target name appears only after the copy completes; its ".temp.len"
                        // becomes ".len".
                        if (isHLSDownload || isEncrypted) {
                            f.renameTo(file);
                        } else {
                            File tempFile = new File(outputPath + ".temp");
                            if (CryptoUtils.copyFile(f.getAbsolutePath(), tempFile.getAbsolutePath())) {
                                f.delete();
                                tempFile.renameTo(file);
                                new File(outputPath + ".temp.len").renameTo(new File(outputPath + ".len"));
                            }
                        }
                        if (CommonUtils.needsPathEncoding(file.getAbsolutePath())) {
                            CommonUtils.obfuscateFileName(file.getAbsolutePath());
                            File lenFile = new File(file.getAbsolutePath() + ".len");
                            if (lenFile.exists()) {
                                CommonUtils.obfuscateFileName(lenFile.getAbsolutePath());
                            }
                            file.delete();
                        }
                    }
                    // The boolean results of renameTo and copyFile are not checked, so the status
                    // returned here is that of the HTTP transfer (200 or 206).
                    return new HttpResponse(responseCode, "");

                }
                // Non-encrypted targets take the same rename, then the same name encoding without
                // the ".len" step.
                f.renameTo(file);
                if (CommonUtils.needsPathEncoding(file.getAbsolutePath())) {
                    CommonUtils.obfuscateFileName(file.getAbsolutePath());
                    file.delete();
                }
                return new HttpResponse(responseCode, "");
            }
        } catch (UnknownHostException e) {
            logger.logError(" Http download failed url : " + actualUrlText + e.getMessage());
            urlConnection.disconnect();
            return new HttpResponse(0, "UnknownHostException");
        } catch (Exception e) {
            logger.logError("exception in  : " + actualUrlText + "\n" + e.getMessage());
            return new HttpResponse(0, e.getMessage());
        } finally {
            // out is null here after a normal close, so only an interrupted stream is flushed and
            // closed. If a close fails, the return in this catch replaces whatever the try or
            // catch returned, giving status 0 with an empty body.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                logger.logError("exception in  : " + actualUrlText + "\n" + e.getMessage());
                return new HttpResponse(0, "");
            }
        }
    }

    /**
     * Reads the whole body as gzip whatever the Content-Encoding. Any failure, including a body
     * without a gzip header, gives an empty array, and the connection is disconnected in every
     * case.
     */
    public static byte[] readResponseBytes(HttpURLConnection conn) {
        try {
            return readGzipBytes(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Wraps the connection's stream in GZIPInputStream without checking the Content-Encoding
     * header and collects the whole body in memory. The stream is closed in finally, and any
     * IOException goes to the caller.
     */
    private static byte[] readGzipBytes(HttpURLConnection conn) throws IOException {
        InputStream is = new GZIPInputStream(conn.getInputStream());
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                baos.write(buf, 0, bytesRead);
            }
            return baos.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Returns the trimmed text body for 200 and 201, and an empty body for any other status. An
     * unresolvable host gives -1. Any other exception gives the status already received, or 500
     * with the message when the status was 200, so a read failure after a 200 returns (500,
     * message) and a failure before any response returns (0, "").
     */
    public static HttpResponse httpGet(String urlText) {
        String userAgentStr = config.getValue("useragentdetail");
        InputStream in = null;
        URL url;
        HttpURLConnection conn = null;
        int status = 0;
        String data = "";
        try {
            url = new URL(urlText);
            // When "use_proxy_server" equals "true" in any case, the JVM-wide proxy properties are
            // set to the configured "privateip" and port 8888. Nothing here clears them, so later
            // requests keep using the proxy even after the flag changes.
            Properties systemSettings = System.getProperties();
            if (config.getValue("use_proxy_server") != null
                    && config.getValue("use_proxy_server").equalsIgnoreCase("true")) {
                systemSettings.setProperty(
                        "http.proxyHost", config.getValue("privateip"));
                systemSettings.setProperty("http.proxyPort",
                        "8888");
            }
            systemSettings.setProperty("http.keepAlive", "false");

            conn = (HttpURLConnection) url.openConnection();
            // Configure the connection
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Encoding", "gzip");

            conn.setRequestProperty("User-Agent", userAgentStr);
            conn.addRequestProperty("Referer", AppConfig.getInstance().getValue("APIDOMAIN"));
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.getHeaderFields();
            conn.setInstanceFollowRedirects(true);

            status = conn.getResponseCode();
            // The check runs for any URL containing "login". The server's Date header is parsed as
            // GMT and compared with the device clock, and if isSystemTimeValid rejects it a
            // message is shown, built from the device base path and the ERROR_SYSTEMDATE config
            // value. The response is still processed normally afterwards.
            if(urlText.contains("login")){
                String strDate = conn.getHeaderField("Date");
                if(strDate!=null&&strDate.length()>0){
                    boolean isValid = CommonUtils.isSystemTimeValid(CommonUtils.parseGmtDate(strDate),CommonUtils.getCurrentTimeMillis());
                    if(!isValid){
                        String errorMessage = LogHolder.getLogger().getDeviceInfo().getBasePath()+ HttpUtils.config.getValue("ERROR_SYSTEMDATE");
                        LogHolder.getLogger().getDeviceInfo().showMessage(errorMessage);
                    }
                }
            }

            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                if ("gzip".equals(conn.getContentEncoding())) {
                    in = new GZIPInputStream(conn.getInputStream());
                } else {
                    in = new BufferedInputStream(conn.getInputStream());
                }

                // InputStreamReader without a charset decodes with the platform default. The loop
                // appends chunks of up to 1024 chars until read returns -1.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder builder = new StringBuilder();
                char[] buf = new char[1024];
                int numRead;
                do {
                    numRead = reader.read(buf, 0, 1024);
                    if (numRead > 0) {
                        builder.append(buf, 0, numRead);
                    }
                } while (numRead >= 0);
                data = builder.toString();
                data = data.trim();
                reader.close();
                in.close();
                in.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
            logger.logInfo("GET status: " + status + " url: " + urlText);
            HttpResponse httpResponse = new HttpResponse(status, data.trim());
            return httpResponse;
        } catch (UnknownHostException e) {
            logger.logError(" Http Get failed url : " + urlText + e.getMessage());
            if (conn != null)
                conn.disconnect();
            return new HttpResponse(-1, "");
        } catch (final Exception e) {
            logger.logError(" Http Get failed url : " + urlText + e.getMessage());
            logger.logError(e.toString());
            if (conn != null) {
                conn.disconnect();
            }
            if (status != 200) {
                return new HttpResponse(status, "");
            } else {
                return new HttpResponse(500, e.getMessage());
            }
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                logger.logError(tag + " getData Error closing input stream after. "
                        + e.getMessage());
            }
        }
    }

    /**
     * Redirects are disabled so that a 301, 302 or 303 can be seen. Its Location header becomes
     * the body, and every other status comes back with an empty body. Unlike the other requests,
     * no Referer header is sent. An unresolvable host is reported as 404. Other failures give the
     * status received, or 500 with the message when the status was 200.
     */
    public static HttpResponse probeRedirect(String urlText) {
        logger.logInfo("HttpURLConnection getHttpsURL call : "+urlText);
        String userAgentStr = config.getValue("useragentdetail");
        HttpURLConnection conn = null;
        URL url;
        int status = 0;
        String data = "";
        try {
            url = new URL(urlText);
            conn = (HttpURLConnection) url.openConnection();
            // Configure the connection
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Encoding", "gzip");

            conn.setRequestProperty("User-Agent", userAgentStr);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(false);

            status = conn.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER) {
                    String location = conn.getHeaderField("Location");
                    data = location;
                }
            }
            conn.disconnect();
            return new HttpResponse(status, data);
        } catch (UnknownHostException e) {
            logger.logInfo(" Http Get failed url : " + urlText + e.getMessage());
            conn.disconnect();
            return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND, "");
        } catch (Exception e) {
            logger.logInfo(" Http Get failed url : " + urlText + e.getMessage());
            conn.disconnect();
            if (status != 200) {
                return new HttpResponse(status, "");
            } else {
                return new HttpResponse(500, e.getMessage());
            }
        }
    }

    /**
     * The caller's headers are applied after User-Agent, so they can replace it. Content-Type is
     * set afterwards for every client_name other than "sampleclient", so it replaces any
     * Content-Type in headerData.
     */
    public static HttpResponse httpPost(final String urlText,
                                        final String postData, Map<String, String> headerData) {
        String userAgentStr = config.getValue("useragentdetail");
        HttpURLConnection httpURLConnection = null;
        StringBuffer responseXML = null;
        int status = 0;
        try {
            URL url = new URL(urlText);
            Properties systemSettings = System.getProperties();
            if (config.getValue("use_proxy_server") != null
                    && config.getValue("use_proxy_server").equalsIgnoreCase("true")) {
                systemSettings.setProperty(
                        "http.proxyHost", config.getValue("privateip"));
                systemSettings.setProperty("http.proxyPort",
                        "8888");
            }
            systemSettings.setProperty("http.keepAlive", "false");
            httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.setRequestProperty("User-Agent", userAgentStr);
            if (headerData != null) {
                for (Map.Entry<String, String> entry : headerData.entrySet()) {
                    httpURLConnection.setRequestProperty(entry.getKey(),
                            entry.getValue());
                }
            }

            if (!AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("sampleclient")) {
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; utf-8");
            }

            httpURLConnection.setConnectTimeout(connectTimeout);
            httpURLConnection.setReadTimeout(readTimeout);

            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            // The connection is opened and the body is written before getResponseCode reads the
            // reply. The writer uses the platform default charset, and closing it also closes the
            // connection's output stream.
            httpURLConnection.connect();

            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(bufferedOutputStream);
            outputStreamWriter.write(postData);
            outputStreamWriter.flush();
            outputStreamWriter.close();
            bufferedOutputStream.close();

            status = httpURLConnection.getResponseCode();

            if(urlText.contains("login")){
                String strDate = httpURLConnection.getHeaderField("Date");
                if(strDate!=null&&strDate.length()>0){
                    boolean isValid = CommonUtils.isSystemTimeValid(CommonUtils.parseGmtDate(strDate),CommonUtils.getCurrentTimeMillis());
                    if(!isValid){
                        String errorMessage = LogHolder.getLogger().getDeviceInfo().getBasePath()+ HttpUtils.config.getValue("ERROR_SYSTEMDATE");
                        LogHolder.getLogger().getDeviceInfo().showMessage(errorMessage);
                    }
                }
            }

            // Only 200, 201 and 202 bodies are read. readLine drops line breaks, so a body "a\nb"
            // is returned as "ab".
            if (status == HttpURLConnection.HTTP_OK
                    || status == HttpURLConnection.HTTP_ACCEPTED
                    || status == HttpURLConnection.HTTP_CREATED) {
                FilterInputStream input;
                if ("gzip".equals(httpURLConnection.getContentEncoding())) {
                    input = new GZIPInputStream(httpURLConnection.getInputStream());
                } else {
                    input = new BufferedInputStream(httpURLConnection.getInputStream());
                }

                InputStreamReader inputStreamReader = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                responseXML = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    responseXML.append(line);
                }
                reader.close();
            }

            // A non-success status returns an empty body. On an exception, the status reached so
            // far (0 if no response arrived) is returned together with any text already read. The
            // connection is disconnected in finally either way.
            return new HttpResponse(status, responseXML == null ? "" : responseXML.toString());
        } catch (final Exception e) {
            logger.logError("HttpURLPOSTConnection Exception" + e.getMessage());
            return new HttpResponse(status, responseXML == null ? "" : responseXML.toString());
        } finally {
            httpURLConnection.disconnect();
        }

    }

    /**
     * Downloads in resumable pieces, unlike downloadFile, and is not synchronized. Possible
     * results are null when parent directories cannot be created, 211 on cancel, 210 on pause or
     * blocked network, 206 while the part is still short of the total, 507 when the size check
     * fails, 500 for the error cases below, 103 on unknown host or timeout, 404 on
     * FileNotFoundException, and -1 on other errors. URLs containing ".apk" skip the redirect
     * probe.
     */
    public static HttpResponse rangeDownload(String urlText, String outputPath, final boolean isNetworkAvailable, String item_id) {
        String actualUrlText = urlText;
        if ((urlText.startsWith("https") || urlText.startsWith("HTTPS")) && !urlText.contains(".apk")) {
            HttpResponse httpResponse = HttpUtils.probeRedirect(urlText);
            if (httpResponse.statusCode != 200 &&
                    (httpResponse.statusCode == 302 ||
                            httpResponse.statusCode == 301 ||
                            httpResponse.statusCode == 303)) {
                actualUrlText = httpResponse.body;
            }
        }

        InputStream in = null;
        OutputStream out = null;
        String newfilepath = outputPath;
        File f = new File(newfilepath + ".part");

        LogHolder.getLogger().getLogger().logInfo("rangeDownload call : " + actualUrlText);

        String dataLenPath = outputPath + ".len";
        File dataLenFile = new File(dataLenPath);
        long length = 0;
        String userAgentStr = config.getValue("useragentdetail");
        boolean isEncText = false;
        boolean isHLSDownload = false;

        URL url;
        HttpURLConnection conn = null;
        InputStream inputData = null;
        int status = 0;
        long fileContentLength = 0;
        try {
            // The media and image checks run only for paths with a "video" directory segment,
            // under either separator. Everywhere else both flags stay false and the part is
            // written as plain bytes.
            if (outputPath.contains("\\video\\") || outputPath.contains("/video/")) {
                isEncText = (Pattern.compile("(.*)(\\.png|\\.jpeg|\\.jpg)", Pattern.CASE_INSENSITIVE)).matcher(outputPath).find();
                if (isEncText) {
                    isEncText = CommonUtils.isEncryptedFile(outputPath);
                }
                isHLSDownload = (Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", Pattern.CASE_INSENSITIVE)).matcher(outputPath).find();
                if (isHLSDownload && f.length() <= 65536 && f.exists()) {
                    f.delete();
                }
            }

            // A missing part means a fresh start, so the parent directories are created. An
            // existing part is resumed only if it was modified within 3 days (259,200,000 ms), and
            // an older one is deleted so the download starts over.
            if (!f.exists()) {
                if (!FileUtils.createParentDirectories(outputPath)) {
                    return null;
                }
            } else {
                // resume only from parts written in the last three days
                Calendar c = Calendar.getInstance();
                long diff = c.getTimeInMillis() - f.lastModified();
                if (diff <= 3 * 24 * 60 * 60 * 1000) {
                    length = f.length();
                } else {
                    f.delete();
                }
            }

            // Adjust length with header size in case of HLS contents
            if (isHLSDownload && length > 0) {
                // For example, a resumed media part of 100016 bytes asks the server for data from
                // byte 100000.
                length -= 16;
            }

            url = new URL(actualUrlText);
            Properties systemSettings = System.getProperties();
            if (config.getValue("use_proxy_server") != null
                    && config.getValue("use_proxy_server").equalsIgnoreCase("true")) {
                systemSettings.setProperty(
                        "http.proxyHost", config.getValue("privateip"));
                systemSettings.setProperty("http.proxyPort",
                        "8888");
            }
            System.setProperty("http.keepAlive", "false");

            conn = (HttpURLConnection) url.openConnection();
            // Configure the connection
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.addRequestProperty("Referer", AppConfig.getInstance().getValue("APIDOMAIN"));
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", userAgentStr);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            conn.setInstanceFollowRedirects(true);
            // A Range of "bytes=N-" asks for everything from offset N to the end, so a 5000-byte
            // part sends "bytes=5000-". A server may still answer 200 with the whole body, which
            // is handled below.
            if (length > 0) {
                String valueRange = String.valueOf(length) + "-";
                conn.setRequestProperty("Range", "bytes=" + valueRange);
            }

            conn.getHeaderFields();
            // getInputStream is called before the status is checked. For an error status
            // HttpURLConnection throws here, FileNotFoundException for 404 and 410, which land in
            // the catch blocks below.
            inputData = conn.getInputStream();
            status = conn.getResponseCode();
            fileContentLength = conn.getContentLength();

            String contentType = conn.getContentType();
            // A 206 whose content type contains "text/html" is refused with 500 "error". A non-200
            // response with Content-Length 0 gives 500. An unknown length is -1, not 0, so it
            // passes this test.
            if (status == HttpURLConnection.HTTP_PARTIAL && contentType.contains("text/html")) {
                LogHolder.getLogger().getLogger().logError("Content is not proper :  \nResponse code = " + status
                        + "\n contentType =" + contentType);
                conn.disconnect();
                return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "error");

            } else if (status != HttpURLConnection.HTTP_OK && fileContentLength == 0) {
                LogHolder.getLogger().getLogger().logError("Content Size is Zero :  \nResponse code = " + status
                        + "\n ContentFileSize =" + fileContentLength);
                conn.disconnect();
                return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");

            } else if (!CommonUtils.isWithinDocumentRootSize(fileContentLength)) {
                LogHolder.getLogger().getLogger().logError("Insufficient memoryspace.");
                conn.disconnect();
                return new HttpResponse(507, "Insufficient memory.");

            } else if (status == 400 || status == 404 || status == 304 || status == 403
                    || status == 416) {

                conn.disconnect();

                if (f.exists()) {
                    f.delete();
                }
                if (dataLenFile.exists()) {
                    dataLenFile.delete();
                }
                LogHolder.getLogger().getLogger().logError(" \nResponse code = " + status
                        + "\n ContentFileSize ="
                        + fileContentLength);
                return new HttpResponse(status, "");
            } else {
                // A gzip 200 response is read fully into memory, and fileContentLength becomes
                // the decompressed size. A read failure is raised as an IOException.
                if ("gzip".equals(conn.getContentEncoding()) && status == 200) {
                    byte[] bytes = readGzipBytes(conn);
                    fileContentLength = bytes.length;
                    in = new ByteArrayInputStream(bytes);
                }

                // the .len file keeps the total size for resumed downloads
                if (length != 0) {
                    // When resuming, the total recorded in ".len" replaces the response length.
                    // For a 206 that length covers only the remainder: with a total of 10000, a
                    // 4000-byte part and a 6000-byte 206, fileContentLength becomes 10000. An
                    // empty ".len" deletes both files and returns 500, so the next call starts
                    // fresh.
                    String str = FileUtils
                            .readFileToString(dataLenFile.getAbsolutePath())
                            .toString();
                    LogHolder.getLogger().getLogger().logInfo(tag + " Total file size = " + str);
                    if (str.trim().length() > 0) {
                        fileContentLength = Long.parseLong(str.trim());
                    } else {
                        if (f.exists()) {
                            f.delete();
                        }
                        if (dataLenFile.exists()) {
                            dataLenFile.delete();
                        }

                        LogHolder.getLogger().getLogger().logInfo(tag + " Length file is not available = ");
                        conn.disconnect();
                        return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
                    }
                } else {
                    // A fresh download records the expected total in ".len", which is the
                    // decompressed size for a gzip 200, so a later call can resume against it.
                    boolean iSucess = FileUtils.createFile(dataLenFile.getAbsolutePath());
                    LogHolder.getLogger().getLogger().logInfo(tag + " Length File creation path = "
                            + dataLenFile.getAbsolutePath()
                            + "\n flag =" + iSucess);

                    iSucess = FileUtils.writeStringToFile(
                            dataLenFile.getAbsolutePath(),
                            String.valueOf(fileContentLength),
                            false);
                    LogHolder.getLogger().getLogger().logInfo(tag + " Length File write file path = "
                            + dataLenFile.getAbsolutePath()
                            + "\n flag =" + iSucess);
                }
                // Data is copied only while the part is shorter than the total, otherwise the
                // method goes straight to the size check. For gzip the decompressed in-memory
                // stream replaces the network stream, and in is pointed at the active stream so
                // the finally block closes it.
                if (length < fileContentLength) {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        inputData = in;
                    }
                    in = inputData;
                    // A 200 carries the whole body, so an existing part is discarded first.
                    if (status == HttpURLConnection.HTTP_OK && f.exists()) {
                        f.delete();
                    }

                    if (!isHLSDownload && !isEncText) {
                        // Plain parts are opened in append mode, so resumed bytes land after the
                        // existing ones.
                        out = new FileOutputStream(f, true);
                    } else {
                        CryptoUtils.initKey("content");
                        out = CipherFactory.openOutputStream(f.getAbsolutePath());
                    }

                    byte[] buffer = new byte[1024];
                    int byteRead;
                    while ((byteRead = inputData.read(buffer)) != -1) {
                        out.write(buffer, 0, byteRead);
                        out.flush();
                        // The controller is polled after every 1 KB chunk, with cancel checked
                        // before pause. Either return leaves the flushed ".part" and the ".len" in
                        // place for a later resume, and the finally block closes the stream.
                        if (downloadControl.isCancelled(outputPath)) {
                            LogHolder.getLogger().getLogger().logInfo(tag + " File is Cancelled ");
                            HttpResponse httpResponse = new HttpResponse(211, "");
                            return httpResponse;
                        }
                        if (downloadControl.isNetworkBlocked(isNetworkAvailable) || downloadControl.isDownloadPaused(outputPath)) {
                            LogHolder.getLogger().getLogger().logInfo(tag + " File is paused ");
                            HttpResponse httpResponse = new HttpResponse(210, "");
                            return httpResponse;
                        }
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                        // already closed; the finally block must not flush it again
                        out = null;
                    }
                    inputData.close();
                    conn.disconnect();
                }

                long fileSize = f.length();
                // && binds tighter than ||, so 16 bytes come off a media part above 65536 bytes or
                // an encrypted image part above 2048. For example, 70016 bytes of media are
                // checked as 70000 against the total.
                if (isHLSDownload && fileSize > 65536 || isEncText && fileSize > 2048) {
                    fileSize -= 16;
                }
                // A part whose size differs from the recorded total stops here, with 206. An
                // equal part goes on to the finishing steps.
                if (fileContentLength != fileSize) {
                    return new HttpResponse(HttpURLConnection.HTTP_PARTIAL, "");
                }
                // Once complete, the target and the ".len" record are removed. A plain part copied
                // by CryptoUtils.copyFile then gets its ".temp.len" renamed into ".len".
                File file = new File(outputPath);
                if (file.exists()) {
                    file.delete();
                }
                if (dataLenFile.exists()) {
                    dataLenFile.delete();
                }

                boolean isEnc;
                if (config.getValue("encryptedfilelist").length() > 0) {
                    isEnc = CommonUtils.isEncryptedFile(outputPath);
                } else {
                    isEnc = false;
                }
                if (!isEnc) {
                    LogHolder.getLogger().getLogger().logInfo(" File is not encrypted and Path =  " + outputPath);
                }

                if (isEnc) {
                    CryptoUtils.initKey("content");
                    if (outputPath.endsWith(".zip")) {
                        f.renameTo(file);
                        FileUtils.relocateFile(outputPath);
                    } else {
                        if (!isHLSDownload && !isEncText) {
                            File tempFile = new File(outputPath + ".temp");
                            File lenFile = new File(outputPath + ".len");
                            File tempLenFile = new File(outputPath + ".temp.len");
                            if (CryptoUtils.copyFile(f.getAbsolutePath(), tempFile.getAbsolutePath())) {
                                f.delete();
                                tempFile.renameTo(file);
                                tempLenFile.renameTo(lenFile);
                            }
                        } else {
                            f.renameTo(file);
                        }
                        if (CommonUtils.needsPathEncoding(file.getAbsolutePath())) {
                            CommonUtils.obfuscateFileName(file.getAbsolutePath());
                            File lenFile = new File(file.getAbsolutePath() + ".len");
                            if (lenFile.exists()) {
                                CommonUtils.obfuscateFileName(lenFile.getAbsolutePath());
                            }
                        }
                    }
                    // The status returned is that of the last response, 200 or 206.
                    return new HttpResponse(status, "");
                }
                f.renameTo(file);
                if (CommonUtils.needsPathEncoding(file.getAbsolutePath())) {
                    CommonUtils.obfuscateFileName(file.getAbsolutePath());
                    file.delete();
                }
                return new HttpResponse(status, "");
            }
        } catch (UnknownHostException e) {
            // An unresolvable host and a read or connect timeout both return 103, and both keep
            // the part and ".len" so the download can resume.
            logger.logError("UnknownHostException url : " + actualUrlText + e.getMessage());
            conn.disconnect();
            return new HttpResponse(103, "");
        } catch (SocketTimeoutException e) {
            logger.logError("SocketTimeoutException url : " + actualUrlText);
            conn.disconnect();
            return new HttpResponse(103, "");
        } catch (FileNotFoundException e) {
            // The FileNotFoundException and SocketTimeoutException catches must stay above the
            // IOException catch, because both are subclasses of it. A 404 keeps the files, while
            // any other I/O failure deletes the part and ".len" so the next call restarts from
            // zero.
            logger.logError("FileNotFoundException url : " + actualUrlText + "\n" + e.getMessage());
            conn.disconnect();
            return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND, "");
        } catch (IOException e) {
            logger.logError("Exception url : " + actualUrlText);
            logger.logError("Exception url : " + e.getMessage());
            if (f.exists()) {
                f.delete();
            }
            if (dataLenFile.exists()) {
                dataLenFile.delete();
            }
            return new HttpResponse(-1, e.getMessage());
        } catch (final Exception e) {
            // Other exceptions, such as an unparsable ".len" value, return -1 with the message and
            // leave the part and ".len" in place.
            LogHolder.getLogger().getLogger().logError("Exception url : " + actualUrlText);
            LogHolder.getLogger().getLogger().logError("Exception url : " + e.getMessage());
            return new HttpResponse(-1, e.getMessage());
        } finally {
            // out is null after a normal close, so this only handles an interrupted transfer. A
            // failure while closing replaces the method's result with 500 and the exception
            // message.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            }
        }
    }

}
