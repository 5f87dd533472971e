package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraAccessException;

/**
 * Stand-in for CameraX's CameraAccessExceptionCompat (androidx.camera, not served): the platform's
 * CameraAccessException with its reason.
 */
public class CameraAccessExceptionCompat extends Exception {
    private final int reason;

    public CameraAccessExceptionCompat(CameraAccessException cause) {
        super(cause);
        this.reason = cause.getReason();
    }

    public int getReason() {
        return reason;
    }
}
