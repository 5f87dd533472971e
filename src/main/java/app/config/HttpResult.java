/*
 * Holds a status code and a message for HTTP-style results, including app codes that are not HTTP
 * statuses: -1 for unset, 103 for retry, 104 for stopped and 210 for paused. It can also render
 * the pair as JSON.
 */
package app.config;

import org.json.JSONObject;

public class HttpResult {
    public static int STATUS_UNSET = -1;
    public static int STATUS_OK = 200;
    public static int STATUS_CREATED = 201;
    public static int STATUS_PARTIAL = 206;
    public static int STATUS_RETRY = 103;
    public static int STATUS_STOPPED = 104;
    public static int STATUS_PAUSED = 210;
    public static int STATUS_BAD_REQUEST = 400;
    public static int STATUS_NOT_FOUND = 404;
    public static int STATUS_SERVER_ERROR = 500;
    public static String EMPTY_MESSAGE = "";

    private int statusCode;
    private String message;

    public HttpResult(int status, String message) {
        this.statusCode = status;
        this.message = message;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getMessage() {
        return this.message;
    }

    public static HttpResult unsetResult()
    {
        return new HttpResult(HttpResult.STATUS_UNSET, HttpResult.EMPTY_MESSAGE);
    }

    /**
     * Produces {"status": code, "data": message}. Any exception, including one from a null result,
     * is printed and gives "".
     */
    public static String toJson(HttpResult result) {
        String jsonResp = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("status", result.getStatusCode());
            jobj.put("data", result.getMessage());
            jsonResp = jobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResp;
    }
}
