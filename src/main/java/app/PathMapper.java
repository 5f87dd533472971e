/*
 * Contract for mapping a path, optionally within a request, to another path.
 */
package app;

public interface PathMapper {
    String mapPath(String path);
    String mapRequestPath(LocalServer.Request request, String path);
}
