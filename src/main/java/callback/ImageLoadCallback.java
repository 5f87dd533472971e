/*
 * Receives the outcome of an image load: either the bitmap with its info and two URIs, or an
 * exception.
 */
package callback;

import android.graphics.Bitmap;
import android.net.Uri;

import model.ImageInfo;

public interface ImageLoadCallback {

    void onLoaded(Bitmap bitmap, ImageInfo status, Uri imageUri, Uri shortCutUri);

    void onError(Exception e);
}
