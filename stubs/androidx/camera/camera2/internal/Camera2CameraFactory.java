package androidx.camera.camera2.internal;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.impl.CameraInfoInternal;

/**
 * Stand-in for CameraX's Camera2CameraFactory (androidx.camera, not served): the device's cameras,
 * through the platform camera2 API.
 */
public class Camera2CameraFactory {
    private final CameraManagerCompat cameraManager;

    public Camera2CameraFactory(Context context) {
        cameraManager = CameraManagerCompat.from(context);
    }

    public CameraManagerCompat getCameraManager() {
        return cameraManager;
    }

    public CameraInfoInternal getCameraInfo(String cameraId) throws CameraUnavailableException {
        try {
            Integer facing = cameraManager.getCameraCharacteristicsCompat(cameraId).get(CameraCharacteristics.LENS_FACING);
            // Any facing other than front, an external lens or a missing value alike, comes out as
            // back here; CameraX reports external lenses as LENS_FACING_EXTERNAL.
            int lensFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                    ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
            return new CameraInfoInternal() {
                @Override
                public String getCameraId() {
                    return cameraId;
                }

                @Override
                public int getLensFacing() {
                    return lensFacing;
                }
            };
        } catch (CameraAccessExceptionCompat e) {
            throw CameraUnavailableExceptionHelper.createFrom(e);
        }
    }
}
