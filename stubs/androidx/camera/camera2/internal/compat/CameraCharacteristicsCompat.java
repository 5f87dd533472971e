package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraCharacteristics;

/**
 * Stand-in for CameraX's CameraCharacteristicsCompat (androidx.camera, not served): reads a
 * camera's characteristics.
 */
public class CameraCharacteristicsCompat {
    private final CameraCharacteristics characteristics;

    CameraCharacteristicsCompat(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public <T> T get(CameraCharacteristics.Key<T> key) {
        // Reads through each call; CameraX caches the values.
        return characteristics.get(key);
    }
}
