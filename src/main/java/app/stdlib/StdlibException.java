/*
 * Unchecked exception with no message or cause of its own.
 */
package app.stdlib;

public class StdlibException extends RuntimeException {
}
