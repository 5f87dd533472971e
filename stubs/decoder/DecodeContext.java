package decoder;

/**
 * Stand-in for Apache Commons Imaging's PsdImageContents: what a pixel parser needs to know about
 * the image being decoded.
 */
public class DecodeContext {
    public final ImageHeader header;

    public DecodeContext(ImageHeader header) {
        this.header = header;
    }
}
