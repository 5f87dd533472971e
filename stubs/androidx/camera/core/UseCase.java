package androidx.camera.core;

/** Stand-in for CameraX's UseCase (androidx.camera:camera-core): one use of a bound camera. */
public abstract class UseCase {
    private CameraSelector boundCamera;

    /** Called by the camera provider when the use case is bound (null when unbound). */
    public void onBind(CameraSelector camera) {
        boundCamera = camera;
    }

    public CameraSelector getBoundCamera() {
        return boundCamera;
    }
}
