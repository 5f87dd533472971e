/*
 * Base for per-pixel converters: subclasses turn the channel planes at one position into a packed
 * ARGB int. convertImage applies that conversion to every position of the header's width by height
 * and writes the results into the bitmap's buffer.
 */
package pixel;

import decoder.DecodeContext;
import decoder.ImageHeader;
import imaging.PixelBuffer;
import imaging.RasterImage;

public abstract class PixelConverter {
	public abstract int getChannelCount();
	
	// image holds one plane per channel, indexed [channel][y][x]
	protected abstract int convertPixel(int[][][] image, int x, int y, DecodeContext params);
	
	public final void convertImage(int[][][] image, RasterImage bitmap, DecodeContext params) {
		PixelBuffer buffer = bitmap.getRaster().getBuffer();
		ImageHeader area = params.header;
		int width = area.width;
		int height = area.height;
		
		// Pixels are stored row by row, so with width 4, pixel x=1, y=2 lands at index 9.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				buffer.setPixel(y * width + x, convertPixel(image, x, y, params));
		}
	}
}
