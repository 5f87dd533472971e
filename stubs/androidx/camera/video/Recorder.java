package androidx.camera.video;

import android.content.Context;

/** Stand-in for CameraX's Recorder (androidx.camera:camera-video): records video (and sound) to an output. */
public final class Recorder {
    final QualitySelector qualitySelector;

    private Recorder(QualitySelector qualitySelector) {
        this.qualitySelector = qualitySelector;
    }

    public PendingRecording prepareRecording(Context context, MediaStoreOutputOptions options) {
        return new PendingRecording(this, context, options);
    }

    /**
     * Builder sets only the quality selector; CameraX's also sets an executor and aspect ratio.
     */
    public static final class Builder {
        private QualitySelector qualitySelector = QualitySelector.from(Quality.HIGHEST);

        public Builder setQualitySelector(QualitySelector selector) {
            this.qualitySelector = selector;
            return this;
        }

        public Recorder build() {
            return new Recorder(qualitySelector);
        }
    }
}
