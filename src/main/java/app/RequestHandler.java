package app;

/**
 * Produces the response for a URI, given the request and a path mapper.
 */
public interface RequestHandler {
    LocalServer2.Response serve(String uri, LocalServer2.Request request, PathMapper pathMapper);
}
