package model;

/**
 * Stand-in for uCrop's ExifInfo (com.yalantis.ucrop.model, not served): the EXIF orientation,
 * rotation in degrees and flip of a loaded image, as callback/ImageLoadCallback hands it on.
 */
public class ImageInfo {
    private final int exifOrientation;
    private final int exifDegrees;
    private final int exifTranslation;

    public ImageInfo(int exifOrientation, int exifDegrees, int exifTranslation) {
        this.exifOrientation = exifOrientation;
        this.exifDegrees = exifDegrees;
        this.exifTranslation = exifTranslation;
    }

    public int getExifOrientation() {
        return exifOrientation;
    }

    public int getExifDegrees() {
        return exifDegrees;
    }

    public int getExifTranslation() {
        return exifTranslation;
    }
}
