/*
 * Builds request URLs with device, version, user and language query parameters, optionally signs
 * them through AuthUtils, and runs GET and POST calls, uploads, plain and ranged file downloads,
 * and HLS playlist downloads, reporting each outcome as an HttpResult. downloadM3u8 fetches the
 * playlist through getRequest, splits it with parseM3u8Segments, and writes a ".len" file holding
 * the array length. It then has downloadAllSegments fetch each segment through downloadFile and
 * rewrite the playlist text with local file names, and finally writes that text, shows a
 * notification and sets an expiry. The constructor and addCommonParams change process-wide state:
 * HttpUtils timeouts and the AppConfig "useragentdetail" value.
 */
package app.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.FileUtils;
import app.LogHolder;
import app.form.AlertStore;
import app.form.ContentStore;
import app.http.HttpFileUploader;
import app.http.HttpMethod;
import app.http.HttpResponse;
import app.http.HttpUtils;
import app.http.MultipartPostConnection;
import auth.AuthUtils;
import crypto.CipherFactory;

public class HttpHelper {

    /**
     * addCommonParams skips appending auth=true for these paths. The match is a substring test, so
     * any URL containing one of these texts counts.
     */
    public static String[] authPaths = { "api/getobjectsmodified/count", "api/login/redirect", "api/verify/user" };

    /**
     * The timeouts are static fields of HttpUtils, so creating any instance changes them for every
     * later request. While the sync status lacks "completed", they are left as they were.
     */
    public HttpHelper() {
        if (LogHolder.getLogger().getPreferences().getSyncStatus().contains("completed")) {
            try {
                // One configured client name gets a 30 s read timeout and all others get 15 s. Any
                // exception while reading the config also falls back to 15 s.
                if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("tailspin")) {
                    HttpUtils.connectTimeout = 5000;
                    HttpUtils.readTimeout = 30000;
                } else {
                    HttpUtils.connectTimeout = 5000;
                    HttpUtils.readTimeout = 15000;
                }
            } catch (Exception e) {
                HttpUtils.connectTimeout = 5000;
                HttpUtils.readTimeout = 15000;
            }
        }
    }

    // ============ Common utility methods ============

    public static String addCommonParams(String url) {
        String macAddress = LogHolder.getLogger().getDeviceInfo().getDeviceId();
        String useragent_detail = LogHolder.getLogger().getDeviceInfo().getUserAgent();

        // This is stored on every call, including calls that return early because the parameters
        // are already present.
        AppConfig.getInstance().putValue("useragentdetail", useragent_detail);

        // useragent is "true" only when the caller's own URL already asked for auth=true; it is
        // decided before this method appends its own auth=true.
        String useragent = "false";
        if (url.contains("auth=true")) {
            useragent = "true";
        }

        // Add language parameter if available
        String language = "";
        language = ContentStore.getLanguage();
        if (!url.contains("&lang") && language.length() > 0) {
            if (url.startsWith(AppConfig.getInstance().getValue("APIDOMAIN"))) {
                // The empty statement means restricted clients get no language parameter from this
                // step.
                if (isRestrictedClient())
                    ;
                else {
                    if (!url.contains("?")) {
                        url = url + "?";
                    }
                    url = url + "&lang=" + language;
                }
            }
        }

        // Return early if all required parameters are present
        if (url.contains("macaddress=") && url.contains("useragent=") && url.contains("api_version=")) {
            return url;
        }

        // Build the URL with required parameters
        url = url + (url.contains("?") ? "&" : "?") +
                "macaddress=" + macAddress +
                "&deviceid=" + macAddress +
                "&useragent=" + useragent +
                "&api_version=" + AppConfig.getInstance().getValue("API_VERSION");

        if (!url.contains("uid=")) {
            url = url + "&uid=" + LogHolder.getLogger().getPreferences().getUid();
        }

        // Handle language parameter
        String use_lang = AppConfig.getInstance().getValue("use_lang");
        // Restricted clients never get lang from this step. Boolean.parseBoolean gives false for
        // null or any text other than "true", so such use_lang values select the fixed code
        // instead of the stored "lang" preference.
        if (!url.contains("&lang") && !isRestrictedClient()) {
            if (Boolean.parseBoolean(use_lang)) {
                url = url + "&lang=" + LogHolder.getLogger().getPreferences().getString("lang");
            } else {
                url = url + "&lang=" + "843";
            }
        }

        // Add auth parameter unless the URL is one of the listed paths
        boolean isPathFound = false;
        for (String authPath : authPaths) {
            if (url.contains(authPath)) {
                isPathFound = true;
                break;
            }
        }

        if (!url.contains("auth=true") && !isPathFound) {
            url = url + "&auth=true";
        }

        return url;
    }

    // ============ File Download Methods ============

    public static void recordDownload(String fileid, String folder) {
        // Removes the file's entry under the given folder and its expiry entry, both keyed by file
        // id.
        FileManager.deleteFileEntry(fileid, folder);
        FileExpiryManager.deleteFileEntryByFileId(fileid);
    }

    public static Map parseHeaderMap(String header) {
        try {
            // Returns null for null or empty input, and also when any step of the JSON parsing
            // throws, so callers must handle null rather than an empty map.
            if (header == null || header.length() == 0) {
                return null;
            }

            Map<String, String> map = new HashMap<String, String>();
            JSONObject jHeader = new JSONObject(header);
            Iterator<String> it = jHeader.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = jHeader.getString(key);
                map.put(key, value);
            }

            return map;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHepler getHeaderMap " + e.getMessage());
            return null;
        }
    }

    public static String[] parseM3u8Segments(String m3u8) {
        try {
            // Splitting on commas leaves each segment name at the start of the element after its
            // EXTINF duration, which is why the loop below shifts entries down by one.
            String[] splitArray = m3u8.split(",");
            if (m3u8.contains("EXT-X-KEY:METHOD=AES-128")) {
                List<String> myList = new ArrayList<>(Arrays.asList(splitArray));
                // ArrayList.remove(int) shifts the later items down, so the second call removes
                // what was originally the third element.
                myList.remove(0);
                myList.remove(1);
                splitArray = myList.toArray(new String[0]);
            }
            // Example: "#EXTM3U\n#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n#EXT-X-ENDLIST" splits into
            // three elements and ends as ["\na.ts\n", "\nb.ts\n", "\nb.ts\n#EXT-X-ENDLIST"]. The
            // last element keeps its tail, so callers visit only length-1 entries and strip the
            // newlines themselves.
            for (int i = 0; i < splitArray.length - 1; i++) {
                String[] arr = splitArray[i + 1].split("#");
                splitArray[i] = arr[0];
            }
            return splitArray;
        } catch (Exception e) {
            // Any failure, such as null input, yields null instead of an array.
            LogHolder.getLogger().getLogger().logError(" getM3U8Segments " + e.getMessage());
            return null;
        }
    }

    /**
     * Nothing here is caught, so a URL without '?' or a parameter without '=' throws
     * ArrayIndexOutOfBoundsException. Values are not URL-decoded, text after a second '=' is
     * dropped, and a repeated name keeps its last value.
     */
    public static Map parseQueryParams(String url) {
        String[] urlParts = url.split("\\?");
        String[] params = urlParts[1].split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }

        return map;
    }

    // ============ HTTP Response Handler Methods ============

    private HttpResult toResult(int statusCode, String message) {
        // Starts from the unset result, so if construction throws, the caller gets STATUS_UNSET
        // (-1) with an empty message.
        HttpResult result = HttpResult.unsetResult();
        try {
            result = new HttpResult(statusCode, message);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHeplerhandleErrorCode " + e.getMessage());
        }

        return result;
    }

    private static boolean isInsideFolder(String folder, String filePath) throws IOException {
        // Both paths are canonicalized, so ".." parts and links are resolved before comparing. The
        // trailing separator keeps "/dl2/x" from matching base "/dl".
        String base = new File(folder + "/").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(filePath).getCanonicalPath().startsWith(base);
    }

    private static boolean isRestrictedClient() {
        // Returns true when the "localization" config is "true" in any case, or when client_name
        // exactly equals one of two names (case-sensitive).
        String localization = AppConfig.getInstance().getValue("localization");
        if (!CommonUtils.isNullOrEmptyValue(localization)) {
            if(localization.equalsIgnoreCase("true"))
                return true;
        }
        if (AppConfig.getInstance().getValue("client_name").equals("northwind") ||
                AppConfig.getInstance().getValue("client_name").equals("contoso"))
            return true;
        return false;
    }

    // ============ Content Download Methods ============

    private void showDownloadNotification(String url) {
        // Looks up the file id for the URL, then its notification text. Only a non-empty text
        // leads to a notification and the update_oncomplete call; every failure is only logged.
        try {
            String id = AlertStore.getDownloadedFileId(url);
            String message = "";
            if (id != null && id.length() > 0) {
                message = AlertStore.getNotificationMessage(id);
                if (message == null || message.length() <= 0) {
                    message = "";
                }
            }

            if (message.length() > 0) {
                showNotification(message, url);
                updateDownloadCount(url);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger()
                    .logError("HttpHepler showM3U8DownloadNotification failed " + url + " \n Error msg = " + e.getMessage());
        }
    }

    // ============ File Upload Methods ============

    public HttpResult uploadFile(String url, String path) {
        // The URL is sent as given, with no common parameters and no signing, unlike the GET, POST
        // and download methods. On an exception the result stays STATUS_UNSET.
        HttpResult result = HttpResult.unsetResult();
        LogHolder.getLogger().getLogger().logInfo("upload file call:" + url);
        try {
            File sourceFile = new File(path);
            HttpFileUploader upload = new HttpFileUploader();
            HttpResponse response = upload.upload(url, sourceFile);

            result = toResult(response.statusCode, response.body);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHepler uploadFile " + url + e.getMessage());
        }
        return result;
    }

    public String[] downloadAllSegments(String m3u8url, String[] segmentList, String path, String m3u8, String namespace) {
        // Returns {count of segments present, playlist text with local names, status of the last
        // segment handled}. Because the status reflects only the last segment, downloadM3u8 also
        // compares the count.
        int totalDownloadedSegment = 0;
        String m3u8CombinedFile = m3u8;
        String statusCode = "0";
        try {
            statusCode = "0";
            totalDownloadedSegment = 0; // Total downloaded segment files
            DownloadControl downloader = LogHolder.getLogger().getDownloadManager();
            for (int i = 0; i < segmentList.length - 1; i++) {
                // Cancel ("211") and pause ("210") are checked between segments. Files already
                // saved remain on disk, and a later call counts them through the exists check
                // instead of fetching them again.
                if (downloader.isCancelled(path)) {
                    LogHolder.getLogger().getLogger().logError("HttpHepler File is Cancelled ");
                    statusCode = "211";
                    break;
                }

                if (downloader.isPaused() || downloader.isDownloadPaused(path)) {
                    LogHolder.getLogger().getLogger().logError("HttpHepler File is paused ");
                    statusCode = "210";
                    break;
                }

                // Strips the CR and LF characters that the comma split leaves around each name.
                String currentSegmentUrl = segmentList[i].replaceAll("(\\r|\\n)", "");
                String currentSegmentFileName = "";

                String managedUrl;
                if (currentSegmentUrl.toLowerCase().startsWith("http")) {
                    managedUrl = currentSegmentUrl;
                    Map<String, String> params = CommonUtils.extractQueryParams(managedUrl);
                    currentSegmentFileName = params.get("fname");
                } else {
                    managedUrl = m3u8url.substring(0, m3u8url.lastIndexOf("/")) + "/" + currentSegmentUrl;
                    currentSegmentFileName = currentSegmentUrl;
                }

                // The suffixed name is used both for the saved file and for the rewritten playlist
                // entry.
                if (!currentSegmentFileName.contains(".ts"))
                    currentSegmentFileName = currentSegmentFileName + ".ts";
                // Segments are saved beside the playlist file, in the directory part of path up to
                // its last '/'.
                String segmentFolder = path.substring(0, path.lastIndexOf("/"));
                String segmentpath = segmentFolder + "/" + currentSegmentFileName;
                // A name that resolves outside that directory, such as "../x.ts", is skipped
                // without being counted. The count then falls short, and downloadM3u8 reports 206.
                if (!isInsideFolder(segmentFolder, segmentpath)) {
                    LogHolder.getLogger().getLogger()
                            .logError("HttpHepler Segment file path outside download folder = " + currentSegmentFileName);
                    continue;
                }
                // Existence is checked at the encoded path when CommonUtils says the path needs
                // encoding, while downloadFile is given the plain path.
                String encSegmentPath = CommonUtils.needsPathEncoding(segmentpath) ? FileUtils.encodePathForFile(segmentpath) : segmentpath;
                if (!new File(encSegmentPath).exists()) {
                    // The segment goes through downloadFile, so it also gets the common parameters
                    // and signing. An unset result records the status "-1".
                    HttpResult subFileResult = downloadFile(managedUrl, segmentpath, false);
                    statusCode = String.valueOf(subFileResult.getStatusCode());
                    if (subFileResult.getStatusCode() == HttpResult.STATUS_OK) {
                        LogHolder.getLogger().getLogger()
                                .logInfo("HttpHepler Segment file downloaded successfully = " + managedUrl);
                        ++totalDownloadedSegment;
                        // String.replace swaps every occurrence of managedUrl. For a relative
                        // entry the built absolute URL usually does not appear in the text, so the
                        // entry stays as written.
                        m3u8CombinedFile = m3u8CombinedFile.replace(managedUrl, currentSegmentFileName);
                    } else {
                        LogHolder.getLogger().getLogger()
                                .logInfo("HttpHepler Segment file downloade failed = " + segmentpath);
                    }
                } else {
                    // A segment already on disk counts as downloaded with status "200", which lets
                    // an interrupted download resume and complete.
                    ++totalDownloadedSegment;
                    statusCode = "200";
                    m3u8CombinedFile = m3u8CombinedFile.replace(managedUrl, currentSegmentFileName);
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(" Error in downloadAllSegments " + e.getMessage());
        }

        return new String[] { String.valueOf(totalDownloadedSegment), m3u8CombinedFile, statusCode };
    }

    public HttpResult downloadFile(String url, String filePath, boolean retry) {
        // Logged at error level. The target path resolves under the SD-card root when
        // "sdcarddocumentroot" is set, otherwise under the document root. Both 200 and 206 map to
        // STATUS_OK with an empty message, and an exception leaves STATUS_UNSET.
        LogHolder.getLogger().getLogger().logError("HttpHeplerdownloadFile : " + url);
        HttpResult result = HttpResult.unsetResult();

        try {
            url = addCommonParams(url);

            if (url.contains("auth=true")) {
                url = AuthUtils.getAuthenticatedUrl(url, "GET");
            }

            HttpResponse response = HttpUtils.downloadFile(url, !AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty() ? CommonUtils.resolveSdcardPath(filePath) : CommonUtils.resolveDocumentRootPath(filePath), false);
            if (response.statusCode == 200 || response.statusCode == 206)
                result = new HttpResult(HttpResult.STATUS_OK, HttpResult.EMPTY_MESSAGE);
            else
                result = new HttpResult(response.statusCode, response.body);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHeplerfailed url : " + url + e.getMessage());
        }

        return result;
    }

    public HttpResult downloadM3u8(String url, String filePath, String tag) {
        HttpResult result = HttpResult.unsetResult();
        try {
            // The ".len" file sits beside the playlist and receives the segment array length
            // before any segment is fetched.
            File file = new File(filePath + ".len");
            result = getRequest(url);
            // A non-200 playlist fetch is returned unchanged.
            if (result.getStatusCode() == 200) {
                String m3u8 = result.getMessage();
                String[] segmentList = parseM3u8Segments(m3u8);
                // These early returns hand back the playlist fetch result, status 200 with the
                // playlist body.
                if (segmentList.length == 0) {
                    LogHolder.getLogger().getLogger().logError("HttpHepler No segment files available to download ");
                    return result;
                }

                // Create parent directories
                if (!FileUtils.createParentDirectories(filePath)) {
                    return result;
                }

                // Create the .len file
                if (!FileUtils.createFile(file.getAbsolutePath())) {
                    return result;
                }

                // Write the segment count to the .len file
                if (!FileUtils.writeStringToFile(file.getAbsolutePath(), String.valueOf(segmentList.length), false)) {
                    return result;
                }

                String[] downloaded = downloadAllSegments(url, segmentList, filePath, m3u8, tag);
                int segmentCount = Integer.parseInt(downloaded[0]);
                String m3u8CombinedFile = downloaded[1];
                String statusCode = downloaded[2];
                // "211" means cancelled and "210" means paused. Any status other than "200" or
                // "206", including "-1" from an unset segment result, becomes a result carrying
                // that number.
                if (statusCode.equalsIgnoreCase("211")) {
                    LogHolder.getLogger().getLogger().logError("HttpHepler M3u8 file is cancelled" + statusCode);
                    return toResult(Integer.parseInt(statusCode), "");
                } else if (statusCode.equalsIgnoreCase("210")) {
                    LogHolder.getLogger().getLogger().logError("HttpHepler M3u8 file is paused" + statusCode);
                    return toResult(Integer.parseInt(statusCode), "");
                } else if (!statusCode.equalsIgnoreCase("206") && !statusCode.equalsIgnoreCase("200")) {
                    LogHolder.getLogger().getLogger().logError("HttpHepler M3u8 file is not downloaded " + statusCode);
                    return toResult(Integer.parseInt(statusCode), "");
                }

                // The download is complete only when the count equals length-1, the number of
                // entries the segment loop visits. For example, three array elements need two
                // segments.
                if ((segmentList.length - 1) == segmentCount) {
                    if(m3u8CombinedFile.contains("EXT-X-KEY:METHOD=AES-128")){
                        try{
                            // If rewriting the key URL fails, the exception is logged and the
                            // playlist is written without that change.
                            m3u8CombinedFile = FileManager.rewriteAesKeyUrl(m3u8CombinedFile);
                        }catch(Exception e){
                            LogHolder.getLogger().getLogger().logError("Exception in splitting server side encrypted m3u8 file");
                        }
                    }
                    // The playlist text is written through CipherFactory's stream. When the path
                    // needs encoding, both the playlist and .len paths are passed to CommonUtils
                    // and the file at the plain playlist path is deleted.
                    java.io.OutputStream os = CipherFactory.openOutputStream(filePath);
                    FileUtils.writeStringToStream(os, m3u8CombinedFile, false);
                    File fileLen = new File(filePath);
                    if (CommonUtils.needsPathEncoding(filePath)) {
                        CommonUtils.obfuscateFileName(filePath);
                        CommonUtils.obfuscateFileName(file.getAbsolutePath());
                        fileLen.delete();
                    }
                    // The notification and expiry are set only after a complete write. The
                    // returned result is the playlist fetch's 200 result.
                    showDownloadNotification(url);
                    FileExpiryManager.setExpiry(url);
                } else {
                    LogHolder.getLogger().getLogger().logError(
                            "HttpHepler Total downloaded segment files = " + segmentCount + " \n Total segment files = "
                                    + segmentList.length);
                    return toResult(206, " Segment Files are not downloaded completly");
                }

                return result;
            }

            return result;
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(
                    "HttpHepler Downloadm3u8 failed " + url + " \n Error msg = " + e.getMessage());
        }

        return result;
    }

    // ============ HTTP Utility Methods ============

    public HttpResult postRequest(String url, String data) {
        // The body is passed through CommonUtils special-character encoding unless the client is
        // restricted or has one other configured name. No extra headers are sent.
        if (!isRestrictedClient() && !AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("fabrikam"))
            data = CommonUtils.urlEncodeSpecialChars(data);
        return postWithHeaders(url, data, null);
    }

    public HttpResult getRequest(String url) {
        HttpResponse response = null;
        try {
            // A null or empty URL gives 500 with a message instead of an exception.
            if (url == null || url.length() == 0)
                return toResult(500, "getUrl is empty");

            url = addCommonParams(url);

            if (url.contains("auth=true")) {
                url = AuthUtils.getAuthenticatedUrl(url, "GET");
            }

            response = HttpUtils.httpGet(url);

            return toResult(response.statusCode, response.body);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHeplerfailed url : " + url + " " + e.getMessage());
        }

        // Reached only after an exception. If no response arrived, the result is STATUS_UNSET
        // (-1), whereas postWithHeaders reports 0.
        if (response == null)
            return HttpResult.unsetResult();
        return toResult(response.statusCode, response.body);
    }

    public HttpResult postWithHeaders(String url, String data, Map<String, String> headers) {
        HttpResponse response = null;
        try {
            url = addCommonParams(url);

            if (url.contains("auth=true")) {
                // The URL is signed for the POST method, unlike the GET signing used elsewhere.
                url = AuthUtils.getAuthenticatedUrl(url, "POST");
            }

            response = HttpUtils.httpPost(url, data, headers);
            return toResult(response.statusCode, response.body);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHepler Get Post failed url : " + url + " " + e.getMessage());
            // Any failure gives status 0 with the message "Exception".
            return toResult(0, "Exception");
        }
    }

    // ============ Range Download Method ============

    public HttpResult rangeDownload(String url, String filePath, boolean retry, String tag) {
        LogHolder.getLogger().getLogger().logError("HttpHeplerrangeDownload : " + url);
        HttpResult result = HttpResult.unsetResult();
        // The original url is kept for the FileManager lookup and the notifications; only the
        // network call uses the decorated, signed requestUrl.
        String requestUrl = url;

        try {
            requestUrl = addCommonParams(url);

            if (requestUrl.contains("auth=true")) {
                requestUrl = AuthUtils.getAuthenticatedUrl(requestUrl, "GET");
            }
            DownloadControl dlManager = LogHolder.getLogger().getDownloadManager();

            // An in-progress download or a blocked network returns STATUS_UNSET without touching
            // the file.
            if (dlManager.isInProgress(filePath))
                return result;

            if (dlManager.isNetworkBlocked(retry)) {
                return result;
            }

            // Look up the download details before starting the download
            String fileid = "";
            JSONObject fileDetails = FileManager.getDownloadedFileDetails(url);
            if (fileDetails.has("id"))
                fileid = fileDetails.getString("id");

            // DeviceInfo.clearDownloads runs on every attempt that gets this far, before the
            // transfer starts.
            LogHolder.getLogger().getDeviceInfo().clearDownloads();

            HttpResponse response = HttpUtils.rangeDownload(requestUrl, filePath, retry, tag);

            // For usermeta URLs the raw status is returned, with no notification, expiry or
            // cleanup.
            if (requestUrl.contains("/api/download/usermeta"))
                return new HttpResult(response.statusCode, HttpResult.EMPTY_MESSAGE);

            if (response.statusCode == HttpResult.STATUS_RETRY || response.statusCode == HttpResult.STATUS_PAUSED
                    || response.statusCode == HttpResult.STATUS_STOPPED)
                return new HttpResult(response.statusCode, HttpResult.EMPTY_MESSAGE);

            if (response.statusCode == HttpResult.STATUS_UNSET)
                return new HttpResult(response.statusCode, response.body);

            // For these statuses, when a file id is known, a notification with the content title
            // is shown for type "content" entries. The download is then removed and its file
            // entries deleted; without a file id, the result is STATUS_UNSET.
            if (response.statusCode == 304 || response.statusCode == 416 || response.statusCode == 403
                    || response.statusCode == 400 || response.statusCode == 404 || response.statusCode == 507) {
                LogHolder.getLogger().getLogger()
                        .logError(url + " is not downlonloaded \n Error code " + response.statusCode);

                if (fileid != null && fileid.length() > 0) {
                    String conid = fileDetails.getString("objectid");
                    if (conid.length() > 0 && fileDetails.getString("type").equals("content")) {
                        String cKey = ContentStore.getContainerType(conid);
                        String conjson = ContentStore.getContentJson(cKey, conid, "content");
                        if (conjson.length() > 0) {
                            JSONObject conObj = new JSONObject(conjson);
                            String title = conObj.getString("title");
                            showNotification(
                                    title + "File is not downloaded \n Error code is " + response.statusCode,
                                    url);
                        }
                    }

                    dlManager.removeDownload(filePath);
                    HttpHelper.recordDownload(fileid, "FILEDOWNLOAD");

                    LogHolder.getLogger().getLogger().logError("HttpHepler Removed file from download error code : " + response.statusCode);
                    return new HttpResult(response.statusCode, response.body);
                }

                return result;
            }

            // On success the notification and the update_oncomplete call happen only when
            // AlertStore has text for the file id, while the expiry is always set. Statuses not
            // listed here, such as 500, fall through to STATUS_UNSET.
            if (response.statusCode == 200 || response.statusCode == 206) {
                // If the download is successful, then we can show the notification and update
                // the download count
                String message = "";
                if (fileid != null && fileid.length() > 0) {
                    message = AlertStore.getNotificationMessage(fileid);
                    if (message == null || message.length() <= 0) {
                        message = "";
                    }
                }

                if (message.length() > 0) {
                    showNotification(message, url);
                    updateDownloadCount(url);
                }

                // Set file expiry
                FileExpiryManager.setExpiry(url);

                return new HttpResult(HttpResult.STATUS_OK, HttpResult.EMPTY_MESSAGE);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHeplerfailed url : " + requestUrl + e.getMessage());
        }

        return result;
    }

    // ============ Notification Methods ============

    public void showNotification(String message, String url) {
        // Empty messages are ignored.
        if (message.length() <= 0)
            return;
        try {
            Map params = HttpHelper.parseQueryParams(url);
            // For URLs with courseid and cat_id, the container details for nid, else quizid,
            // replace the URL passed to DeviceInfo. A URL that parseQueryParams cannot parse keeps
            // its original value.
            if (params.containsKey("courseid") && params.containsKey("cat_id")) {
                String conid = "";
                if (params.containsKey("nid"))
                    conid = (String) params.get("nid");
                else if (params.containsKey("quizid"))
                    conid = (String) params.get("quizid");

                url = FileManager.getContainerDetails(conid).toString();
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHepler showNotification " + e.getMessage());
        }

        LogHolder.getLogger().getDeviceInfo().showNotification(message, url, "");
    }

    public void updateDownloadCount(String url) {
        HttpResult result = HttpResult.unsetResult();
        JSONObject fileDetails = new JSONObject();

        try {
            // When the file details carry a non-empty "update_oncomplete" URL, a GET is sent to it
            // through getRequest, so it also gets the common parameters and signing.
            fileDetails = FileManager.getDownloadedFileDetails(url);
            if (fileDetails == null)
                return;

            if (fileDetails.has("update_oncomplete")) {
                String downloadUrl = fileDetails.getString("update_oncomplete");
                if (downloadUrl.length() > 0) {
                    result = getRequest(downloadUrl);
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHepler updateDownloadCount " + e.getMessage());
        }
    }

    public HttpResult uploadFileMultipart(String url, String path) {
        HttpResult result = HttpResult.unsetResult();
        LogHolder.getLogger().getLogger().logInfo("upload file call:" + url);
        try {
            File sourceFile = new File(path);
            // The file is sent as the multipart field "file" with UTF-8. As with uploadFile, the
            // URL is used as given.
            MultipartPostConnection multipart = new MultipartPostConnection(url, "UTF-8");
            multipart.addFile("file", sourceFile);
            HttpResponse response = multipart.finish();

            result = toResult(response.statusCode, response.body);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHepler uploadFile " + url + e.getMessage());
        }
        return result;
    }

    public HttpResult uploadFileWithProgress(String url, String path, HttpMethod progressListener) {
        HttpResult result = HttpResult.unsetResult();
        LogHolder.getLogger().getLogger().logInfo("upload file call:" + url);
        try {
            File sourceFile = new File(path);
            // Same as uploadFileMultipart, but the listener is handed to MultipartPostConnection.
            MultipartPostConnection multipart = new MultipartPostConnection(url, "UTF-8", progressListener);
            multipart.addFile("file", sourceFile);
            HttpResponse response = multipart.finish();

            result = toResult(response.statusCode, response.body);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("HttpHepler uploadFile " + url + e.getMessage());
        }
        return result;
    }
}
