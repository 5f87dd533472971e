/*
 * Packs three 8-bit channel samples into an opaque ARGB pixel, masking each to its low byte first.
 */
package pixel;

import decoder.DecodeContext;

public class RgbConverter extends PixelConverter {
	@Override
	public int getChannelCount() {
		return 3;
	}
	
	@Override
	protected int convertPixel(int[][][] image, int x, int y, DecodeContext params) {
		int r = image[0][y][x];
		int g = image[1][y][x];
		int b = image[2][y][x] & 255;
		return (r & 255) << 16 | 255 << 24 | (g & 255) << 8 | b;
	}
}
