/*
 * Receives messages at error, info and debug levels.
 */
package app.config;

/**
 * Logger interface.
 */
public interface Logger {

    void logError(String message);

    void logInfo(String message);

    void logDebug(String message);
}
