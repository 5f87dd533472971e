package decoder;

/**
 * Stand-in for Apache Commons Imaging's PSD header info (PsdHeaderInfo), not served for Android:
 * the image size.
 */
public class ImageHeader {
    public final int width;
    public final int height;

    public ImageHeader(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
