/*
 * Groups integer values under color names as public static int fields of an abstract class, so
 * they are read through the class name and never through an instance. The fields are not final, so
 * they are not compile-time constants and cannot serve as switch case labels; compare them with if
 * chains instead.
 */
package app.common;

abstract public class ColorRes {

    public static int actionModeToolbar = 2131034139;

    public static int background = 2131034142;

    /**
     * Values rise strictly down the list but skip numbers, for example from 2131034142 at
     * background to 2131034147 at backgroundcolor.
     */
    public static int backgroundcolor = 2131034147;

    public static int black = 2131034148;

    public static int blue_grey_500 = 2131034149;

    public static int blue_grey_600 = 2131034150;

    public static int blue_grey_700 = 2131034151;

    public static int blue_grey_800 = 2131034152;

    public static int blue_grey_900 = 2131034153;

    public static int colorAccent = 2131034168;

    public static int colorBlue = 2131034169;

    public static int colorDefault = 2131034170;

    public static int colorPrimary = 2131034171;

    public static int colorPrimaryDark = 2131034172;

    public static int colorTextColorPrimary = 2131034173;

    public static int colorTextColorSecondary = 2131034174;

    public static int colorTransparent = 2131034175;

    public static int colorWhite = 2131034176;

    public static int color_white_press = 2131034177;

    public static int darkblue = 2131034189;

    public static int headercolor = 2131034236;

    public static int loading_dialog_background = 2131034240;

    public static int navColor = 2131034912;

    public static int orange = 2131034916;

    public static int settings_bg_color = 2131034931;

    public static int settings_text_color = 2131034932;

    public static int white = 2131034969;

}
