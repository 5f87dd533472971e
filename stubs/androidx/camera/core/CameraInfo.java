package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraInfo (androidx.camera, not served): what a camera is.
 */
public interface CameraInfo {
    /** CameraSelector.LENS_FACING_FRONT or LENS_FACING_BACK. */
    int getLensFacing();
}
