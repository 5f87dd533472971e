/*
 * Supplies the fixed version from which Version.LATEST is built, creating a new Version on each
 * call.
 */
package app.stdlib;

final class CurrentVersion {
    public static final CurrentVersion INSTANCE = new CurrentVersion();

    private CurrentVersion() {
    }

    public static final Version current() {
        return new Version(1, 9, 22);
    }
}
