package imaging;

/**
 * Stand-in for java.awt.image.BufferedImage (absent on Android): an ARGB image whose raster holds
 * one int per pixel.
 */
public class RasterImage {
    private final Raster raster;

    public RasterImage(int width, int height) {
        raster = new Raster(new PixelBuffer(width * height));
    }

    public Raster getRaster() {
        return raster;
    }

    public static class Raster {
        private final PixelBuffer buffer;

        Raster(PixelBuffer buffer) {
            this.buffer = buffer;
        }

        public PixelBuffer getBuffer() {
            return buffer;
        }
    }
}
