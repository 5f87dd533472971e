/*
 * Converts luma and two chroma samples to ARGB through ColorSpaces.lumaChromaToRgb.
 */
package pixel;

import color.ColorSpaces;
import decoder.DecodeContext;

public class YuvConverter extends PixelConverter {
	@Override
	public int getChannelCount() {
		return 3;
	}
	
	@Override
	protected int convertPixel(int[][][] image, int x, int y, DecodeContext params) {
		int yy = image[0][y][x] & 255;
		// Chroma is centered on zero: a stored 128 becomes 0, giving a range of -128 to 127.
		int u = (image[1][y][x] & 255) - 128;
		int v = (image[2][y][x] & 255) - 128;
		return ColorSpaces.lumaChromaToRgb(yy, u, v);
	}
}
