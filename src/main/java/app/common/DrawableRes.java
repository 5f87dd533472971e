/*
 * Maps drawable names to integer values as public static int fields on an abstract class that
 * cannot be instantiated. Values rise strictly in listing order, so no two fields here share a
 * value. The range 2131165303 to 2131165736 does not overlap the color, id or animation tables in
 * this package.
 */
package app.common;

abstract public class DrawableRes {

    public static int alert = 2131165303;

    /**
     * audio_recording_started and audio_recording_stopped differ by one value, and both are plain
     * ints, so swapping them in a caller compiles and runs and only changes what gets loaded.
     */
    public static int audio_recording_started = 2131165304;

    public static int audio_recording_stopped = 2131165305;

    /**
     * backbutton here holds 2131165308 while IdRes.backbutton holds 2131296368; the same name in
     * different classes yields different ints, so the class must match what the value is passed
     * to.
     */
    public static int backbutton = 2131165308;

    public static int backspace = 2131165310;

    public static int camera = 2131165319;

    public static int camera_click = 2131165320;

    public static int cancel_fill_default = 2131165321;

    public static int clear_cache_icon = 2131165322;

    /**
     * close, close_icon, close_image and ic_close_image_svg are four separate values; picking one
     * by a similar name gives a different int.
     */
    public static int close = 2131165323;

    public static int close_icon = 2131165324;

    public static int close_image = 2131165325;

    public static int course_skeleton = 2131165345;

    public static int curve_layout_background = 2131165346;

    public static int dash_back = 2131165347;

    public static int dash_close = 2131165348;

    public static int default_settings_black = 2131165349;

    public static int dialog = 2131165355;

    public static int dialog_bg = 2131165356;

    public static int download = 2131165357;

    public static int files = 2131165358;

    public static int gallery = 2131165359;

    public static int googleg_color = 2131165360;

    public static int group_sync_progress = 2131165363;

    public static int ic_close_image_svg = 2131165376;

    public static int ic_launcher = 2131165412;

    public static int ic_notification_music = 2131165557;

    public static int ic_pause = 2131165558;

    public static int ic_pause_circle = 2131165559;

    public static int ic_play_arrow = 2131165560;

    public static int ic_play_circle = 2131165561;

    public static int ic_skip_next = 2131165563;

    public static int ic_skip_previous = 2131165564;

    public static int ic_stat_notification = 2131165566;

    public static int icons_folder = 2131165576;

    public static int icons_microphone = 2131165577;

    public static int icons_video_message = 2131165578;

    public static int left_arrow = 2131165582;

    /**
     * left_arrow and leftarrow differ only by an underscore yet hold 2131165582 and 2131165583.
     */
    public static int leftarrow = 2131165583;

    public static int logs_icon = 2131165585;

    public static int mail_db_icon = 2131165597;

    public static int microphone = 2131165608;

    public static int network_bootstrap_user = 2131165677;

    public static int ok_fill_btn = 2131165691;

    public static int pause = 2131165692;

    /**
     * undo, pencil, pinch and share each have a _tap partner exactly one value higher, such as
     * pencil 2131165693 and pencil_tap 2131165694.
     */
    public static int pencil = 2131165693;

    public static int pencil_tap = 2131165694;

    public static int phone = 2131165695;

    public static int pinch = 2131165696;

    public static int pinch_tap = 2131165697;

    public static int placeholder = 2131165698;

    public static int play = 2131165699;

    public static int rate_app_title_background = 2131165700;

    public static int red_dot = 2131165701;

    public static int sdcard_icon = 2131165702;

    public static int share = 2131165703;

    public static int share_tap = 2131165704;

    public static int skip_next = 2131165705;

    public static int skip_previous = 2131165706;

    public static int speaker = 2131165707;

    public static int sync_icon = 2131165710;

    public static int topic_skeleton = 2131165714;

    public static int undo = 2131165734;

    public static int undo_tap = 2131165735;

    public static int user_location_image = 2131165736;

}
