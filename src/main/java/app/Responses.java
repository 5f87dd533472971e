/*
 * Static factories for LocalServer responses. Stream and text responses advertise byte ranges,
 * file responses add no header, and the error helpers build plain-text bodies with a fixed prefix
 * before the caller's message.
 */
package app;

import app.LocalServer.Response;
import java.io.File;
import java.io.InputStream;

public abstract class Responses {
    public static Response newStreamResponse(Response.HttpStatus status, String mimeType, InputStream streamResponse) {
        final Response response = new Response(status, mimeType, streamResponse);
        // "Accept-Ranges: bytes" tells clients they may request byte ranges; newFileResponse does
        // not add this header.
        response.addHeader("Accept-Ranges", "bytes");

        return response;
    }

    public static Response newResponse(Response.HttpStatus status, String mimeType, String message) {
        final Response response = new Response(status, mimeType, message);
        response.addHeader("Accept-Ranges", "bytes");

        return response;
    }

    public static Response newFileResponse(Response.HttpStatus status, String mimeType, File message) {
        return new Response(status, mimeType, message);
    }

    public static Response forbiddenResponse(String message) {
        // The caller's message follows "FORBIDDEN: " in a text/plain body sent with the FORBIDDEN
        // status.
        return newResponse(Response.HttpStatus.FORBIDDEN, "text/plain", "FORBIDDEN: " + message);
    }

    public static Response internalErrorResponse(String message) {
        return newResponse(Response.HttpStatus.INTERNAL_ERROR, "text/plain", "INTERNAL ERRROR: " + message);
    }

    public static Response notFoundResponse() {
        return newResponse(Response.HttpStatus.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }
}
