/*
 * Converts four-channel CMYK samples to ARGB through ColorSpaces.cmykToRgb.
 */
package pixel;

import color.ColorSpaces;
import decoder.DecodeContext;

public class CmykConverter extends PixelConverter {
	@Override
	public int getChannelCount() {
		return 4;
	}
	
	@Override
	protected int convertPixel(int[][][] image, int x, int y, DecodeContext params) {
		// Each sample is inverted before conversion, so a stored 0 is passed as 255.
		int c = 255 - (image[0][y][x] & 255);
		int m = 255 - (image[1][y][x] & 255);
		int yy = 255 - (image[2][y][x] & 255);
		int k = 255 - (image[3][y][x] & 255);
		return ColorSpaces.cmykToRgb(c, m, yy, k);
	}
}
