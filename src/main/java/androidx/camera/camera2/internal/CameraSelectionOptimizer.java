/*
 * Turns a CameraSelector into the list of camera ids it accepts. getSelectedAvailableCameraIds
 * reads every id from the factory's camera manager. It then asks decideSkippedCameraIdByHeuristic
 * whether one of "0" and "1" can be dropped by reading a single camera's lens facing. It builds
 * camera infos for the ids left, lets the selector filter them and maps the survivors back to ids.
 * Camera access failures from any step come out as InitializationException, and with no selector
 * every id is returned without any lookup.
 */
package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraCharacteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.InitializationException;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.CameraSelector;

import androidx.camera.core.impl.CameraInfoInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Picks the camera ids to use for a camera selector.
 */
abstract class CameraSelectionOptimizer {

    // Returns the camera id to leave out: "1" when lens facing 1 is wanted and camera "0"
    // faces back, "0" when lens facing 0 is wanted and camera "1" faces front, else null.
    private static @Nullable
    String decideSkippedCameraIdByHeuristic(
            @NonNull CameraManagerCompat cameraManagerCompat,
            @Nullable Integer lensFacingInteger,
            @NonNull List cameraIdList)
            throws CameraAccessExceptionCompat {
        // Null means no camera id is skipped.
        @Nullable String resultCameraId = null;
        if (lensFacingInteger == null) {
            // Don't attempt to resolve by lens facing.
            return resultCameraId;
        }
        // Applies only when both "0" and "1" exist; otherwise nothing is skipped.
        if (cameraIdList.contains("0") && cameraIdList.contains("1")) {
            // LENS_FACING_BACK is 1 on the platform. When back is wanted and "0" already faces
            // back, "1" is dropped.
            if (lensFacingInteger == 1) {
                // Only camera "0" is queried here. For example, with ids "0", "1" and "2", back
                // wanted and "0" reporting back, "1" is returned and never reaches the selector,
                // while "2" still does.
                resultCameraId =
                        (((Integer) cameraManagerCompat.getCameraCharacteristicsCompat("0")
                                .get(CameraCharacteristics.LENS_FACING))
                                == CameraCharacteristics.LENS_FACING_BACK)
                                ? "1"
                                : null;
            } else if (lensFacingInteger == 0) {
                // Mirror case: only camera "1" is queried, and "0" is dropped when "1" already
                // faces front. Any other facing reported by "1" leaves both ids in.
                resultCameraId =
                        (((Integer) cameraManagerCompat.getCameraCharacteristicsCompat("1")
                                .get(CameraCharacteristics.LENS_FACING))
                                == CameraCharacteristics.LENS_FACING_FRONT)
                                ? "0"
                                : null;
            }
        }
        // A lens facing other than 0 or 1 falls through both branches and also returns null.
        return resultCameraId;
    }

    /**
     * Returns the ids of the cameras that the selector accepts, or all camera ids when
     * there is no selector.
     */
    static List getSelectedAvailableCameraIds(Camera2CameraFactory cameraRepositoryCameraInfo,
                                             @Nullable CameraSelector cameraSelector)
            throws InitializationException {
        try {
            // A new list is returned, so callers may modify it without touching the fixed-size
            // list from Arrays.asList.
            List filteredCameraIdList = new ArrayList<>();
            // The order the manager reports here is the order infos are built in below, and so the
            // order the selector receives.
            List cameraIdList =
                    Arrays.asList(cameraRepositoryCameraInfo.getCameraManager().getCameraIdList());
            if (cameraSelector == null) {
                filteredCameraIdList.addAll(cameraIdList);
                return filteredCameraIdList;
            }

            // A camera id may be skipped based on lens facing.
            @Nullable String resolvedCameraId = null;
            // Only IllegalStateException is absorbed here; a CameraAccessExceptionCompat thrown
            // while reading characteristics still leaves through the outer handler.
            try {
                @Nullable Integer lensFacingInteger = cameraSelector.getLensFacing();
                resolvedCameraId =
                        decideSkippedCameraIdByHeuristic(cameraRepositoryCameraInfo.getCameraManager(), lensFacingInteger,
                                cameraIdList);
            } catch (IllegalStateException e) {
                // Lens facing is not available; no camera id is skipped.
            }

            // Despite its name, this list holds CameraInfo objects, one per kept id, in
            // cameraIdList order.
            List pseudoCameraIds = new ArrayList<>();
            for (Iterator i = cameraIdList.iterator(); i.hasNext(); ) {
                String cameraId = (String) i.next();
                // A null resolvedCameraId never matches, so every id is kept.
                if (cameraId.equals(resolvedCameraId)) {
                    continue;
                }
                // There is no per-id handler, so a failure on any one id ends the whole call with
                // an exception rather than skipping that id.
                pseudoCameraIds.add(cameraRepositoryCameraInfo.getCameraInfo(cameraId));
            }
            // The selector chooses among the remaining cameras, and its order is kept in the
            // result.
            List filteredPseudoCameraInfoList =
                    cameraSelector.filter(pseudoCameraIds);
            for (CameraInfo cameraInfo : (List<CameraInfo>) filteredPseudoCameraInfoList) {
                // Each filtered entry must be a CameraDetailsInternal, or the cast throws
                // ClassCastException.
                filteredCameraIdList.add(((CameraInfoInternal) cameraInfo).getCameraId());
            }
            return filteredCameraIdList;
        } catch (CameraAccessExceptionCompat e) {
            // Access errors are converted by CameraUnavailableExceptionHelper.createFrom before
            // wrapping, so both failure kinds reach callers as InitializationException.
            throw new InitializationException(CameraUnavailableExceptionHelper.createFrom(e));
        } catch (CameraUnavailableException e) {
            throw new InitializationException(e);
        }
    }
}
