package androidx.camera.core;

/**
 * Stand-in for CameraX's Preview (androidx.camera:camera-core): shows the bound camera's picture
 * on the surface its provider gives.
 */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        this.surfaceProvider = provider;
        if (provider != null && getBoundCamera() != null) {
            // Called at once on the caller's thread; CameraX delivers a SurfaceRequest on the main
            // thread.
            provider.onSurfaceRequested(getBoundCamera());
        }
    }

    @Override
    public void onBind(CameraSelector camera) {
        super.onBind(camera);
        if (surfaceProvider != null && camera != null) {
            surfaceProvider.onSurfaceRequested(camera);
        }
    }

    /** Gives a surface for the preview of the camera chosen. */
    public interface SurfaceProvider {
        void onSurfaceRequested(CameraSelector camera);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
