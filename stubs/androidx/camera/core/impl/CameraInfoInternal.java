package androidx.camera.core.impl;

import androidx.camera.core.CameraInfo;

/**
 * Stand-in for CameraX's CameraInfoInternal (androidx.camera, not served): a CameraInfo that knows
 * its platform camera id.
 */
public interface CameraInfoInternal extends CameraInfo {
    String getCameraId();
}
