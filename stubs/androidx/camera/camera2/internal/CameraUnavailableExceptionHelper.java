package androidx.camera.camera2.internal;

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;
import androidx.camera.core.CameraUnavailableException;

/**
 * Stand-in for CameraX's CameraUnavailableExceptionHelper (androidx.camera, not served).
 */
public final class CameraUnavailableExceptionHelper {
    private CameraUnavailableExceptionHelper() {
    }

    public static CameraUnavailableException createFrom(CameraAccessExceptionCompat e) {
        // Reason passes unmapped here; CameraX maps it to its codes.
        return new CameraUnavailableException(e.getReason(), e);
    }
}
