package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraUnavailableException (androidx.camera, not served): a camera could
 * not be reached, with the platform's reason code.
 */
public class CameraUnavailableException extends Exception {
    private final int reason;

    public CameraUnavailableException(int reason, Throwable cause) {
        super(cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
