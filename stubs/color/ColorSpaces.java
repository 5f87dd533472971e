package color;

/**
 * Stand-in for Apache Commons Imaging's ColorConversions, not served for Android: CMYK and
 * CIE L*a*b* (D65) to opaque ARGB.
 */
public final class ColorSpaces {
    private ColorSpaces() {
    }

    /** Components 0..255; k is applied to each of c, m and y before the conversion to RGB. */
    public static int cmykToRgb(int c, int m, int y, int k) {
        double black = k / 255.0;
        int r = (int) Math.round(255 * (1 - (c / 255.0 * (1 - black) + black)));
        int g = (int) Math.round(255 * (1 - (m / 255.0 * (1 - black) + black)));
        int b = (int) Math.round(255 * (1 - (y / 255.0 * (1 - black) + black)));
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /** l is 0..255 for L* 0..100; a and b are -128..127. */
    public static int lumaChromaToRgb(int l, int a, int b) {
        double fy = (l * 100.0 / 255.0 + 16) / 116;
        double x = 0.95047 * labInverse(fy + a / 500.0);
        double y = labInverse(fy);
        double z = 1.08883 * labInverse(fy - b / 200.0);
        int red = toSrgb(3.2406 * x - 1.5372 * y - 0.4986 * z);
        int green = toSrgb(-0.9689 * x + 1.8758 * y + 0.0415 * z);
        int blue = toSrgb(0.0557 * x - 0.2040 * y + 1.0570 * z);
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    private static double labInverse(double t) {
        return t * t * t > 0.008856 ? t * t * t : (t - 16.0 / 116) / 7.787;
    }

    private static int toSrgb(double linear) {
        double v = linear > 0.0031308 ? 1.055 * Math.pow(linear, 1 / 2.4) - 0.055 : 12.92 * linear;
        return (int) Math.max(0, Math.min(255, Math.round(v * 255)));
    }
}
