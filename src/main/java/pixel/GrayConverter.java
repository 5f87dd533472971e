/*
 * Expands one gray sample into an opaque ARGB pixel with equal red, green and blue; for example,
 * 0x80 becomes 0xFF808080.
 */
package pixel;

import decoder.DecodeContext;

public class GrayConverter extends PixelConverter {
	@Override
	public int getChannelCount() {
		return 1;
	}
	
	@Override
	protected int convertPixel(int[][][] image, int x, int y, DecodeContext params) {
		int i = image[0][y][x] & 255;
		return i << 16 | 255 << 24 | i << 8 | i;
	}
}
