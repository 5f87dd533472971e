package androidx.camera.video;

/** Stand-in for CameraX's Recording (androidx.camera:camera-video): a recording in progress. */
public final class Recording implements AutoCloseable {
    private final PendingRecording pending;

    Recording(PendingRecording pending) {
        this.pending = pending;
    }

    /** Ends the recording; the Finalize event follows. */
    public void stop() {
        pending.finish(VideoRecordEvent.Finalize.ERROR_NONE);
    }

    @Override
    public void close() {
        stop();
    }
}
