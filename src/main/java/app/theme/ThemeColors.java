/*
 * Static helpers that resolve theme attributes to colors and mix colors. Every lookup goes through
 * MaterialAttributes.resolve and then resolveColor. resolveColor prefers a color resource and
 * otherwise uses the raw data of the TypedValue.
 */
package app.theme;

import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public abstract class ThemeColors {

    /**
     * Scales the existing alpha instead of replacing it. A color with alpha 128 and an alpha of
     * 128 gives 128*128/255 = 64, while an opaque color keeps exactly the given alpha.
     */
    public static int blendAlpha(int color, int alpha) {
        int originalAlpha = Color.alpha(color);
        return ColorUtils.setAlphaComponent(color, alpha * originalAlpha / 255);
    }

    /**
     * Uses the fallback only when the attribute does not resolve in the context's theme.
     */
    public static int getThemeColor(Context context, int attrResId, int fallbackColor) {
        Integer resolved = resolveColorAttr(context, attrResId);
        return resolved != null ? resolved.intValue() : fallbackColor;
    }

    public static int getThemeColorByName(Context context, int attrResId, String attrName) {
        TypedValue resId = MaterialAttributes.resolve(context, attrResId);
        return resolveColor(context, resId);
    }

    public static int getColorForView(View view, int attrResId) {
        TypedValue resId = MaterialAttributes.resolve(view.getContext(), attrResId);
        return resolveColor(view.getContext(), resId);
    }

    public static int getColorForViewWithDefault(View view, int attrResId, int fallbackColor) {
        return getThemeColor(view.getContext(), attrResId, fallbackColor);
    }

    public static Integer resolveColorAttr(Context context, int attrResId) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attrResId);
        return typedValue != null ? Integer.valueOf(resolveColor(context, typedValue)) : null;
    }

    public static ColorStateList resolveColorStateList(Context context, int attrResId) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attrResId);
        if (typedValue == null) return null;
        // A resource id wins over inline data, and inline data of 0 yields null rather than a
        // transparent list.
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        }
        if (typedValue.data != 0) {
            return ColorStateList.valueOf(typedValue.data);
        }
        return null;
    }

    public static boolean isLight(int color) {
        // The value 0 returns false without computing luminance. Otherwise luminance must exceed
        // 0.5, so opaque white, with luminance 1.0, counts as light.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int overlayColor(int overlay, int base) {
        // Composites the second argument over the first.
        return ColorUtils.compositeColors(base, overlay);
    }

    public static int blendColors(int colorA, int colorB, float ratio) {
        // Scales colorB's alpha by ratio and draws the result over colorA. Ratio 0 leaves colorA,
        // ratio 1 with an opaque colorB gives colorB, and ratio 0.5 gives colorB an alpha of
        // round(127.5) = 128.
        int blended = ColorUtils.setAlphaComponent(colorB, Math.round(Color.alpha(colorB) * ratio));
        return overlayColor(colorA, blended);
    }

    public static int blendViewColors(View view, int attrOverlay, int attrBase, float ratio) {
        int overlayColor = getColorForView(view, attrOverlay);
        int baseColor = getColorForView(view, attrBase);
        return blendColors(overlayColor, baseColor, ratio);
    }

    private static int resolveColor(Context context, TypedValue typedValue) {
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        return typedValue.data;
    }
}
