package androidx.camera.core;

/** Stand-in for CameraX's CameraSelector (androidx.camera:camera-core): which lens to use. */
public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    private final int lensFacing;

    CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    /** The cameras facing this selector's way, in the given order (used by camera2's CameraSelectionOptimizer). */
    public java.util.List<CameraInfo> filter(java.util.List<CameraInfo> cameraInfos) {
        java.util.List<CameraInfo> accepted = new java.util.ArrayList<>();
        for (CameraInfo info : cameraInfos) {
            if (info.getLensFacing() == lensFacing) accepted.add(info);
        }
        return accepted;
    }

    public static final class Builder {
        /**
         * Back by default here; CameraX's builder without a required facing accepts every camera.
         */
        private int lensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
