/*
 * Holds one menu resource id in a static field that is read at run time.
 */
package common;

/**
 * Menu resource ids. Like the other resource classes, the fields are mutable, not inlined, and
 * must match the ids pinned in res/values/public.xml.
 */
abstract public class MenuRes {

    public static int log_menu = 2131623938;
}
