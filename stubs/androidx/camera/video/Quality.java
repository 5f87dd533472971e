package androidx.camera.video;

/** Stand-in for CameraX's Quality (androidx.camera:camera-video): a video resolution class. */
public class Quality {
    /**
     * Fixed 1920x1080; CameraX means the device's highest.
     */
    public static final Quality HIGHEST = new Quality(1920, 1080);
    final int width;
    final int height;

    private Quality(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
