/*
 * Rejects requests that fail a URL check. Any URI that contains neither "localcast" nor "/app/" is
 * checked whenever the local_auth setting parses as true. The HTTP method and the full URL go to
 * AuthUtils.verifyAuthUrl, and a failed check returns a forbidden response. In every other case
 * the method returns null, so this handler produces no response.
 */
package app.handler;

import app.LocalServer;
import app.PathMapper;
import app.RequestHandler;
import app.Responses;
import auth.AuthUtils;
import app.config.AppConfig;

public class LocalAuthHandler implements RequestHandler {

    /**
     * Read once when the class loads and shared by all calls, so each request reads local_auth
     * from this same AppConfig instance.
     */
    private static AppConfig settings = AppConfig.getInstance();

    @Override
    public LocalServer.Response serve(String uri, LocalServer.Request request, PathMapper mapper) {
        if (!uri.contains("localcast") &&
                !uri.contains("/app/")) {
            if (settings.getValue("local_auth") != "") {
                if (Boolean.parseBoolean(settings.getValue("local_auth"))) {
                    // The query is added back after a "?" so the check covers what the client
                    // actually sent; "/x" with query "a=1" is checked as "/x?a=1".
                    String fullUrl = uri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");

                    if (!AuthUtils.verifyAuthUrl(request.getMethod().toString(), fullUrl)) {
                        // Reading encrypted file failed
                        return Responses.forbiddenResponse("Reading encrypted file failed.");
                    }
                }
            }
        }
        return null;
    }
}
