package androidx.camera.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Stand-in for CameraX's MediaStoreOutputOptions (androidx.camera:camera-video): a recording goes
 * into a new MediaStore entry of the collection, with the given values and length limit.
 */
public final class MediaStoreOutputOptions {
    final ContentResolver resolver;
    final Uri collectionUri;
    final ContentValues contentValues;
    final long durationLimitMillis;

    private MediaStoreOutputOptions(Builder b) {
        resolver = b.resolver;
        collectionUri = b.collectionUri;
        contentValues = b.contentValues;
        durationLimitMillis = b.durationLimitMillis;
    }

    public static final class Builder {
        private final ContentResolver resolver;
        private final Uri collectionUri;
        private ContentValues contentValues = new ContentValues();
        private long durationLimitMillis;

        public Builder(ContentResolver resolver, Uri collectionUri) {
            this.resolver = resolver;
            this.collectionUri = collectionUri;
        }

        public Builder setContentValues(ContentValues values) {
            this.contentValues = values;
            return this;
        }

        public Builder setDurationLimitMillis(long millis) {
            // Negative values are kept here; CameraX's builder rejects them with
            // IllegalArgumentException.
            this.durationLimitMillis = millis;
            return this;
        }

        public MediaStoreOutputOptions build() {
            return new MediaStoreOutputOptions(this);
        }
    }
}
