package imaging;

/**
 * Stand-in for java.awt.image.DataBuffer (absent on Android): ARGB pixels in row order.
 */
public class PixelBuffer {
    private final int[] pixels;

    public PixelBuffer(int size) {
        pixels = new int[size];
    }

    public void setPixel(int index, int argb) {
        pixels[index] = argb;
    }

    public int getPixel(int index) {
        return pixels[index];
    }
}
