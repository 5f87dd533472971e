/*
 * Pairs a status code with body text in public, mutable fields.
 */
package app.http;

public class HttpResponse {

    public String body;
    public Integer statusCode;

    public HttpResponse(Integer statusCode, String body) {
        this.body = body;
        this.statusCode = statusCode;
    }

}
