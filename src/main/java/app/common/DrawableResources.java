/*
 * Holds three raw resource ids as plain int fields, with no logic; only the numbers need keeping
 * in step.
 */
package app.common;

/**
 * Raw animation resource ids (Lottie JSON in res/raw). Like the other resource classes, the fields are mutable, not inlined, and
 * must match the ids pinned in res/values/public.xml.
 */
abstract public class DrawableResources {

    public static int group_sync_progress = 2131820548;

    public static int internet_error_gif = 2131820549;

    public static int loader = 2131820547;
}
