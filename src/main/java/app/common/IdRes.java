/*
 * Maps view and action names to integer values as public static int fields of an abstract class,
 * read through the class name. Values rise strictly in listing order from 2131296321 to
 * 2131297018, so every field here is distinct, and that range lies apart from the color, drawable
 * and animation tables. Being non-final, the fields cannot be switch case labels, so callers must
 * compare them with if chains.
 */
package app.common;

abstract public class IdRes {

    /**
     * action_del_all, action_del_log and action_del_web_log are consecutive values, so a mix-up
     * between them compiles and runs without any error.
     */
    public static int action_del_all = 2131296321;

    public static int action_del_log = 2131296322;

    public static int action_del_web_log = 2131296323;

    public static int action_settings = 2131296334;

    public static int actionbar_textview = 2131296337;

    public static int activityArea = 2131296339;

    public static int alert_message = 2131296345;

    public static int alert_title = 2131296346;

    public static int audio_ll = 2131296358;

    public static int audio_view_container = 2131296359;

    public static int audioview = 2131296360;

    public static int audioviewtext = 2131296361;

    /**
     * backbutton, pinch and undo also exist in DrawableRes with different numbers; IdRes.undo is
     * 2131296989 while DrawableRes.undo is 2131165734.
     */
    public static int backbutton = 2131296368;

    public static int blink_recording_text = 2131296375;

    /**
     * btn_negative and btn_positive are separate from dialog_negative and dialog_positive; the
     * four values must not be swapped between the pairs.
     */
    public static int btn_negative = 2131296382;

    public static int btn_positive = 2131296383;

    public static int buttonsLayout = 2131296385;

    /**
     * camera_surface, camera_view, cameraview and cameraviewtext are four distinct values;
     * camera_view and cameraview differ only by the underscore.
     */
    public static int camera_surface = 2131296388;

    public static int camera_view = 2131296389;

    public static int cameracontainer = 2131296390;

    public static int cameraview = 2131296391;

    public static int cameraviewtext = 2131296392;

    public static int cancel_done = 2131296395;

    /**
     * close_button 2131296414 and closebutton 2131296415 are distinct despite near-identical
     * names.
     */
    public static int close_button = 2131296414;

    public static int closebutton = 2131296415;

    public static int continue_btn = 2131296426;

    public static int detail = 2131296452;

    public static int device_alert_dialog_close_tv = 2131296453;

    public static int device_alert_dialog_message_tv = 2131296454;

    public static int dialog_hint = 2131296456;

    public static int dialog_message = 2131296457;

    public static int dialog_negative = 2131296458;

    public static int dialog_positive = 2131296459;

    public static int dialog_title = 2131296460;

    public static int draw = 2131296477;

    public static int drawing_view = 2131296478;

    public static int enablelog = 2131296490;

    public static int fileexplorer_view_container = 2131296503;

    public static int fileexplorerview = 2131296504;

    /**
     * fragment_webview, webview, webview_activity, webview_activity_webview, webview_fragment and
     * video_webview all hold different values, so each name must be used exactly as written.
     */
    public static int fragment_webview = 2131296522;

    public static int fragment_webview_container = 2131296523;

    public static int framelayout = 2131296524;

    /**
     * gallery_view_container and galleryview, like audio_view_container and audioview, sit one
     * value apart as separate entries.
     */
    public static int gallery_view_container = 2131296527;

    public static int galleryview = 2131296528;

    public static int getting_ready_text = 2131296530;

    public static int google_icon = 2131296535;

    public static int group_sync_dialog_lottie_view = 2131296539;

    public static int headerLayout = 2131296543;

    public static int header_title = 2131296544;

    /**
     * id_qr_code, id_settings_version and id_usersettings_text are three consecutive values,
     * 2131296555 to 2131296557.
     */
    public static int id_qr_code = 2131296555;

    public static int id_settings_version = 2131296556;

    public static int id_usersettings_text = 2131296557;

    public static int image_dialog_close_btn = 2131296563;

    public static int image_dialog_touch_image_view = 2131296564;

    public static int image_dialog_view_holder = 2131296565;

    /**
     * The six img_ fields run without gaps from 2131296571 to 2131296576.
     */
    public static int img_clear_cache = 2131296571;

    public static int img_force_sync = 2131296572;

    public static int img_icon = 2131296573;

    public static int img_mail_db = 2131296574;

    public static int img_sdcard = 2131296575;

    public static int img_text = 2131296576;

    public static int iv_mic = 2131296586;

    public static int linearLayout = 2131296601;

    public static int loader_layout = 2131296604;

    public static int main_layout = 2131296608;

    public static int mic_image = 2131296639;

    public static int notification_context_text = 2131296750;

    public static int notification_title_image = 2131296753;

    public static int notification_title_text = 2131296754;

    /**
     * The permission_dialog_ names run from 2131296787 to 2131296791 in alphabetical order, with
     * no other field between them.
     */
    public static int permission_dialog_accept = 2131296787;

    public static int permission_dialog_image = 2131296788;

    public static int permission_dialog_notnow = 2131296789;

    public static int permission_dialog_text = 2131296790;

    public static int permission_dialog_title = 2131296791;

    public static int picture = 2131296792;

    public static int pinch = 2131296794;

    public static int play_stop = 2131296796;

    public static int progress_dialog_layout_lottieview = 2131296803;

    public static int progress_dialog_message = 2131296804;

    public static int progress_dialog_submessage = 2131296805;

    public static int qr_code_dialog_layout = 2131296807;

    public static int record_stop = 2131296810;

    public static int recordingText = 2131296811;

    public static int right_button = 2131296820;

    public static int run_in_background = 2131296826;

    public static int sampleimage = 2131296827;

    /**
     * set_max_threads, setting and the settings entries after it form a run without gaps from
     * 2131296852 to 2131296864, ended by shareButton; setting is 2131296853 and settings is
     * 2131296858.
     */
    public static int set_max_threads = 2131296852;

    public static int setting = 2131296853;

    public static int setting_dialog_accept = 2131296854;

    public static int setting_dialog_cancel = 2131296855;

    public static int setting_icon = 2131296856;

    public static int setting_name = 2131296857;

    public static int settings = 2131296858;

    public static int settingsView_password_input = 2131296859;

    public static int settingsView_systemsettings_layout = 2131296860;

    public static int settingsView_systemsettings_recyclerview = 2131296861;

    public static int settingsView_usersettings_recyclerview = 2131296862;

    public static int settings_items = 2131296863;

    public static int shareButton = 2131296864;

    public static int sign_in_button = 2131296872;

    public static int skeleton_dialog_layout_gifview = 2131296874;

    /**
     * surface 2131296911 and surface_view 2131296912 differ by one, while camera_surface and
     * video_surface_view sit elsewhere in the list.
     */
    public static int surface = 2131296911;

    public static int surface_view = 2131296912;

    /**
     * The sync_ names count up from 2131296913 to 2131296919 without gaps.
     */
    public static int sync_complete_count = 2131296913;

    public static int sync_dialog_group_sync_status = 2131296914;

    public static int sync_dialog_list_view = 2131296915;

    public static int sync_dialog_ok = 2131296916;

    public static int sync_dialog_title = 2131296917;

    public static int sync_item_view_count = 2131296918;

    public static int sync_item_view_name = 2131296919;

    /**
     * text_clear_cache, text_enable_log and text_force_sync are consecutive, then the run jumps to
     * text_layout at 2131296948.
     */
    public static int text_clear_cache = 2131296942;

    public static int text_enable_log = 2131296943;

    public static int text_force_sync = 2131296944;

    public static int text_layout = 2131296948;

    public static int text_mail_database = 2131296949;

    public static int text_set_sdcard_path = 2131296950;

    public static int title_text = 2131296964;

    public static int tv_speech_to_text = 2131296982;

    public static int txt_name = 2131296983;

    public static int ui_text = 2131296987;

    public static int undo = 2131296989;

    public static int update_content_layout = 2131296993;

    public static int video_play = 2131296998;

    public static int video_surface_view = 2131296999;

    public static int video_view_container = 2131297000;

    public static int video_webview = 2131297001;

    public static int videoview = 2131297002;

    public static int videoviewtext = 2131297003;

    public static int viewFinder = 2131297004;

    public static int webview = 2131297015;

    public static int webview_activity = 2131297016;

    public static int webview_activity_webview = 2131297017;

    public static int webview_fragment = 2131297018;

}
