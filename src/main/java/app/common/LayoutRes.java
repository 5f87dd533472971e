/*
 * Holds one int per layout, with no logic or checks. A field whose layout is renamed or removed
 * keeps its number, so callers would then reach whatever resource that number names, or none.
 */
package app.common;

/**
 * Layout resource ids. Like the other resource classes, the fields are mutable, not inlined, and
 * must match the ids pinned in res/values/public.xml.
 */
abstract public class LayoutRes {

    public static int activity_browser_shell = 2131493039;

    public static int activitylog = 2131493040;

    public static int audiorecoder = 2131493041;

    public static int bar_code_main = 2131493042;

    public static int camera_activity = 2131493043;

    public static int camera_fragment = 2131493044;

    public static int croping_selector = 2131493045;

    public static int device_alert_dialog_view = 2131493046;

    public static int fileexplorerdialog = 2131493047;

    public static int google_login_activity = 2131493048;

    public static int group_sync_progress_layout = 2131493049;

    public static int image_dialog_view = 2131493050;

    public static int imageannotaion = 2131493051;

    public static int log_table = 2131493052;

    public static int notify_dialog_layout = 2131493053;

    public static int permission_request_dialog = 2131493054;

    public static int progress_dialog_layout = 2131493055;

    public static int settings_dialog = 2131493063;

    /**
     * settings and settings_dialog are separate layouts with their own ids, despite the shared
     * prefix.
     */
    public static int settings = 2131493056;

    public static int skeleton_gif_layout = 2131493057;

    public static int video_view = 2131493058;

    public static int videorecorder = 2131493059;

    public static int videorecorder_video_play = 2131493060;

    public static int webviewactivity = 2131493061;

    public static int webviewfragment = 2131493062;
}
