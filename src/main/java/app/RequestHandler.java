/*
 * Contract for building a LocalServer response from a URI, request and PathMapper.
 */
package app;

public interface RequestHandler {
    LocalServer.Response serve(String uri, LocalServer.Request request, PathMapper pathMapper);
}
