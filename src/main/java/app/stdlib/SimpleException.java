/*
 * Unchecked exception that carries only a message, with no cause.
 */
package app.stdlib;

public final class SimpleException extends RuntimeException {
    /**
     * Constructs an instance of the simple exception
     */
    public SimpleException(String message) {
        super(message);
    }
}
