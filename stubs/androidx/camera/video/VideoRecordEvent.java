package androidx.camera.video;

/** Stand-in for CameraX's VideoRecordEvent (androidx.camera:camera-video): recording start and end. */
public abstract class VideoRecordEvent {
    /**
     * Only Start and Finalize exist here; CameraX adds Status, Pause and Resume, each carrying
     * recording stats.
     */
    VideoRecordEvent() {
    }

    public static final class Start extends VideoRecordEvent {
        Start() {
        }
    }

    public static final class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_UNKNOWN = 1;
        public static final int ERROR_INVALID_OUTPUT_OPTIONS = 5;
        public static final int ERROR_DURATION_LIMIT_REACHED = 9;
        private final OutputResults outputResults;
        private final int error;

        Finalize(OutputResults outputResults, int error) {
            this.outputResults = outputResults;
            this.error = error;
        }

        public boolean hasError() {
            return error != ERROR_NONE;
        }

        public int getError() {
            return error;
        }

        public OutputResults getOutputResults() {
            return outputResults;
        }
    }
}
