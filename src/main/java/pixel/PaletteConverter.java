/*
 * Maps single-channel indices to opaque ARGB colors from a 256-entry palette.
 */
package pixel;

import decoder.DecodeContext;

public class PaletteConverter extends PixelConverter {
	private final int[] palette = new int[256];
	
	public PaletteConverter(byte[] paletteData) {
		for (int i = 0; i < 256; i++) {
			// paletteData holds three 256-byte planes, red then green then blue, so it needs 768
			// bytes. For example, entry 5 takes bytes 5, 261 and 517.
			palette[i] = 255 << 24
				| (paletteData[i] & 255) << 16
				| (paletteData[i + 256] & 255) << 8
				| paletteData[i + 512] & 255;
		}
	}
	
	@Override
	public int getChannelCount() {
		return 1;
	}
	
	@Override
	protected int convertPixel(int[][][] image, int x, int y, DecodeContext params) {
		int v = image[0][y][x] & 255;
		return palette[v];
	}
}
