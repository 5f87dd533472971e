/*
 * Holds two public static int values, fade_in and fade_out, read through the class name.
 */
package app.common;

abstract public class AnimRes {

    public static int fade_in = 2130771996;

    public static int fade_out = 2130771997;

}
