package androidx.camera.core;

/**
 * Stand-in for CameraX's InitializationException (androidx.camera, not served): the camera could
 * not be set up.
 */
public class InitializationException extends Exception {
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
