/*
 * HTTP verbs; MultipartPostConnection sends the chosen constant's name.
 */
package app.http;

public enum HttpMethod {
    DELETE, GET, HEAD, OPTIONS, PATCH, POST, PUT, TRACE
}
