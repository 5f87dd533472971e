package androidx.camera.video;

import android.net.Uri;

/** Stand-in for CameraX's OutputResults (androidx.camera:camera-video): where a recording was saved. */
public final class OutputResults {
    private final Uri outputUri;

    OutputResults(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public Uri getOutputUri() {
        return outputUri;
    }
}
