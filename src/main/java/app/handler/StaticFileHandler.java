/*
 * Serves files from local storage and can fetch a missing file from a configured static server.
 * mapRequestPath turns the request into a local file name and mapPath gives the MIME type, but any
 * path with a ".." segment is refused before either is used. If the file is missing, it is
 * downloaded at once on rooted devices or queued for a background download on other devices. The
 * response then depends on the download result. Null comes back when no MIME type applies or the
 * URI contains "localcast", so this handler serves nothing in those cases.
 */
package app.handler;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.FileUtils;
import app.LocalServer;
import app.LogHolder;
import app.PathMapper;
import app.RequestHandler;
import app.Responses;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.DeviceInfo;
import app.http.HttpResponse;
import app.http.HttpUtils;

public class StaticFileHandler implements RequestHandler {
    /**
     * Captured once when the class loads; its isRooted answer decides whether a missing file is
     * downloaded at once or queued.
     */
    private static DeviceInfo network = LogHolder.getLogger().getDeviceInfo();
    @Override
    public LocalServer.Response serve(String uri, LocalServer.Request request, PathMapper mapper) {
        String fileName = mapper.mapRequestPath(request, uri);

        // Both the raw URI and the mapped name are checked, because the mapper builds its own
        // path. Either one holding a ".." segment ends the request with not found before any file
        // is touched.
        if (hasParentSegment(uri) || hasParentSegment(fileName)) {
            LogHolder.getLogger().getLogger().logError("FileHandler File not available");
            return Responses.notFoundResponse();
        }

        File file = FileUtils.resolveFile(FileUtils.encodePathForFile(fileName));

        String mimeType = mapper.mapPath(uri);

        // Only a file that exists falls back to text/plain. A missing file with no MIME type skips
        // the branch below and returns null.
        if ((mimeType == null || mimeType.length()<=0) && file.exists()) mimeType = "text/plain";

        if (mimeType != null && mimeType.length() > 0 && !uri.contains("localcast")) {

            if (!file.exists()) {
                // File not found, so see if we can download and return it
                AppConfig settings = AppConfig.getInstance();
                // Without this flag set to "true" (any case), a missing file is simply logged and
                // reported as not found.
                if (settings.getValue("transparant_proxy_enable").equalsIgnoreCase("true")) {
                    // downloadfilelist is compiled as a case-insensitive regex on every request.
                    // find() accepts a match anywhere in the URI, not only a full match.
                    Pattern downloadpattern = Pattern.compile(settings.getValue("downloadfilelist"), Pattern.CASE_INSENSITIVE);
                    Matcher downloadmatcher = downloadpattern.matcher(uri);
                    if (downloadmatcher.find()) {
                        String queryString = null;
                        if (request.getQueryString() != null) {
                            queryString = request.getQueryString();
                        }

                        Map<String, String> headers = request.getHeaders();
                        String referer;
                        if (headers.containsKey("referer")) {
                            referer = headers.get("referer");
                        }

                        // Only URIs that mention sites, modules or libraries are fetched; every
                        // other matching URI gets not found.
                        if (uri.contains("sites") || uri.contains("modules") || uri.contains("libraries")) {
                            // Drops everything before the first "/s", so "/x/sites/a.css" becomes
                            // "/sites/a.css" before it is appended to the server base.
                            if (uri.contains("sites")) uri = uri.substring(uri.indexOf("/s"), uri.length());

                            // The remote URL is staticserver plus the URI plus the optional query,
                            // with spaces turned into %20; "/sites/my file.css" becomes
                            // ".../sites/my%20file.css".
                            String encodedurl = (settings.getValue("staticserver") + uri + (queryString == null ? "" : "?" + queryString)).replace(" ", "%20");
                            CommonUtils.toEscapedUrl(encodedurl);
                            HttpResponse r;
                            // Rooted devices download into fileName before replying. Other devices
                            // queue the download and get a placeholder 404, so this request ends
                            // as not found.
                            if (network.isRooted()) {
                                r = HttpUtils.downloadFile(encodedurl, fileName, false);
                            } else {
                                CommonUtils.addAsyncFileDownload(encodedurl, fileName);
                                r = new HttpResponse(404, "");
                            }

                            // A 200 means the file was written to fileName and is served from
                            // disk; a null result is handled as a failed download.
                            if (r == null || r.statusCode.intValue() == 200) {
                                if (r == null) {
                                    if (network.isRooted()) {
                                        return Responses.internalErrorResponse("Download of resource failed");
                                    } else if (encodedurl.matches("(.*)(\\.js)")) {
                                        String content = "document.location.href = '" + "/app/" + settings.getValue("client_name") + "/platform/html/" + "contentIncomplete.html'";
                                        return Responses.newResponse(LocalServer.Response.HttpStatus.OK, "text/html", content);
                                    } else {
                                        return Responses.newFileResponse(LocalServer.Response.HttpStatus.OK, mimeType, file);
                                    }
                                } else {
                                    return Responses.newFileResponse(LocalServer.Response.HttpStatus.OK, mimeType, file);
                                }
                            } else {
                                // A 404 from the download maps to not found, and any other status
                                // becomes an internal error.
                                if (r.statusCode.intValue() == 404) {
                                    LogHolder.getLogger().getLogger().logError("FileHandler File not found");
                                    return Responses.notFoundResponse();
                                } else {
                                    LogHolder.getLogger().getLogger().logError("FileHandler Download of resource failed");
                                    return Responses.internalErrorResponse("Download of resource failed");
                                }
                            }
                        } else {
                            return Responses.notFoundResponse();
                        }
                    } else {
                        return Responses.notFoundResponse();
                    }
                } else {
                    LogHolder.getLogger().getLogger().logError("FileHandler File not available");
                    return Responses.notFoundResponse();
                }
            } else return Responses.newFileResponse(LocalServer.Response.HttpStatus.OK, mimeType, file);
        }
        return null;
    }

    /**
     * Backslashes become slashes before the split, so "a\..\b" is caught too. Only a segment equal
     * to ".." counts, so "..foo" passes. A null path has no segments.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) return false;
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) return true;
        }
        return false;
    }
}
