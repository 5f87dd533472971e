package androidx.camera.video;

/** Stand-in for CameraX's QualitySelector (androidx.camera:camera-video): the quality a recorder records at. */
public final class QualitySelector {
    final Quality quality;

    private QualitySelector(Quality quality) {
        this.quality = quality;
    }

    public static QualitySelector from(Quality quality) {
        return new QualitySelector(quality);
    }
}
