/*
 * Declares an abstract Drawable base whose subclasses must also supply Animatable's start, stop
 * and isRunning.
 */
package app.animation;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

abstract class AnimatedDrawable extends Drawable implements Animatable {}
