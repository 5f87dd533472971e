package androidx.camera.camera2.internal.compat;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

/**
 * Stand-in for CameraX's CameraManagerCompat (androidx.camera, not served): the platform
 * CameraManager, with its CameraAccessException as CameraAccessExceptionCompat.
 */
public class CameraManagerCompat {
    private final CameraManager manager;

    private CameraManagerCompat(CameraManager manager) {
        this.manager = manager;
    }

    public static CameraManagerCompat from(Context context) {
        return new CameraManagerCompat((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    }

    public String[] getCameraIdList() throws CameraAccessExceptionCompat {
        try {
            return manager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw new CameraAccessExceptionCompat(e);
        }
    }

    public CameraCharacteristicsCompat getCameraCharacteristicsCompat(String cameraId) throws CameraAccessExceptionCompat {
        try {
            // A new wrapper and platform lookup on every call; CameraX keeps one wrapper per
            // camera id.
            return new CameraCharacteristicsCompat(manager.getCameraCharacteristics(cameraId));
        } catch (CameraAccessException e) {
            throw new CameraAccessExceptionCompat(e);
        }
    }
}
