/*
 * Turns single-channel samples into opaque ARGB black-and-white pixels.
 */
package pixel;

import decoder.DecodeContext;

public class AlphaMaskConverter extends PixelConverter {
	@Override
	public int getChannelCount() {
		return 1;
	}
	
	@Override
	protected int convertPixel(int[][][] image, int x, int y, DecodeContext params) {
		// Zero samples become white, all others black.
		int i = image[0][y][x] & 255;
		i = (i == 0 ? 255 : 0) & 255;
		// Packs the value into each color byte with full alpha, giving 0xFFFFFFFF or 0xFF000000.
		return i << 16 | 255 << 24 | i << 8 | i;
	}
}
