/*
 * Holds four theme ids as plain int fields with no logic; nothing here checks them.
 */
package app.common;

/**
 * Style resource ids. Like the other resource classes, the fields are mutable, not inlined, and
 * must match the ids pinned in res/values/public.xml.
 */
abstract public class StyleRes {

    public static int AlertAppTheme = 2131952038;

    public static int AppTheme = 2131951632;

    public static int GifLoaderTheme = 2131952039;

    public static int MyTheme = 2131951941;
}
