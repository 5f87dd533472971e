/*
 * Holds named integer resource ids, every one starting 0x7f06, laid out like ColorResources: names
 * in ascending string order with ids rising alongside. The fields are static and non-final, so
 * they are not compile-time constants and the compiler cannot inline them or accept them as switch
 * case labels.
 */
package app.resources;

public abstract class DimenResources {

	/**
	 * The first name in string order takes 0x7f060000, and ids then step by one per name through
	 * the abc_ block.
	 */
	public static int abc_action_bar_content_inset_material = 0x7f060000;
	public static int abc_action_bar_content_inset_with_nav = 0x7f060001;
	/**
	 * In the abc_action_bar_default_* group, height comes first, then padding_end before
	 * padding_start because "end" sorts before "start"; ids 0x02 to 0x04.
	 */
	public static int abc_action_bar_default_height_material = 0x7f060002;
	public static int abc_action_bar_default_padding_end_material = 0x7f060003;
	public static int abc_action_bar_default_padding_start_material = 0x7f060004;
	public static int abc_action_bar_elevation_material = 0x7f060005;
	public static int abc_action_bar_icon_vertical_padding_material = 0x7f060006;
	/**
	 * The overflow padding pair follows the same end-before-start order at 0x07 and 0x08.
	 */
	public static int abc_action_bar_overflow_padding_end_material = 0x7f060007;
	public static int abc_action_bar_overflow_padding_start_material = 0x7f060008;
	public static int abc_action_bar_stacked_max_height = 0x7f060009;
	public static int abc_action_bar_stacked_tab_max_width = 0x7f06000a;
	public static int abc_action_bar_subtitle_bottom_margin_material = 0x7f06000b;
	public static int abc_action_bar_subtitle_top_margin_material = 0x7f06000c;
	/**
	 * The two min_width entries follow min_height, and the overflow form sorts after the plain
	 * one, ending at 0x0f.
	 */
	public static int abc_action_button_min_height_material = 0x7f06000d;
	public static int abc_action_button_min_width_material = 0x7f06000e;
	public static int abc_action_button_min_width_overflow_material = 0x7f06000f;
	public static int abc_alert_dialog_button_bar_height = 0x7f060010;
	public static int abc_alert_dialog_button_dimen = 0x7f060011;
	public static int abc_button_inset_horizontal_material = 0x7f060012;
	public static int abc_button_inset_vertical_material = 0x7f060013;
	public static int abc_button_padding_horizontal_material = 0x7f060014;
	public static int abc_button_padding_vertical_material = 0x7f060015;
	public static int abc_cascading_menus_min_smallest_width = 0x7f060016;
	public static int abc_config_prefDialogWidth = 0x7f060017;
	public static int abc_control_corner_material = 0x7f060018;
	public static int abc_control_inset_material = 0x7f060019;
	public static int abc_control_padding_material = 0x7f06001a;
	/**
	 * The abc_dialog_ block runs from 0x1b to 0x26 without gaps; fixed_height_* precede
	 * fixed_width_*, and *_major precedes *_minor.
	 */
	public static int abc_dialog_corner_radius_material = 0x7f06001b;
	public static int abc_dialog_fixed_height_major = 0x7f06001c;
	public static int abc_dialog_fixed_height_minor = 0x7f06001d;
	public static int abc_dialog_fixed_width_major = 0x7f06001e;
	public static int abc_dialog_fixed_width_minor = 0x7f06001f;
	public static int abc_dialog_list_padding_bottom_no_buttons = 0x7f060020;
	public static int abc_dialog_list_padding_top_no_title = 0x7f060021;
	public static int abc_dialog_min_width_major = 0x7f060022;
	public static int abc_dialog_min_width_minor = 0x7f060023;
	public static int abc_dialog_padding_material = 0x7f060024;
	public static int abc_dialog_padding_top_material = 0x7f060025;
	public static int abc_dialog_title_divider_material = 0x7f060026;
	/**
	 * This dark/light pair takes 0x27 and 0x28, dark first.
	 */
	public static int abc_disabled_alpha_material_dark = 0x7f060027;
	public static int abc_disabled_alpha_material_light = 0x7f060028;
	public static int abc_dropdownitem_icon_width = 0x7f060029;
	public static int abc_dropdownitem_text_padding_left = 0x7f06002a;
	public static int abc_dropdownitem_text_padding_right = 0x7f06002b;
	public static int abc_edit_text_inset_bottom_material = 0x7f06002c;
	public static int abc_edit_text_inset_horizontal_material = 0x7f06002d;
	public static int abc_edit_text_inset_top_material = 0x7f06002e;
	public static int abc_floating_window_z = 0x7f06002f;
	public static int abc_list_item_height_large_material = 0x7f060030;
	public static int abc_list_item_height_material = 0x7f060031;
	public static int abc_list_item_height_small_material = 0x7f060032;
	public static int abc_list_item_padding_horizontal_material = 0x7f060033;
	public static int abc_panel_menu_list_width = 0x7f060034;
	public static int abc_progress_bar_height_material = 0x7f060035;
	public static int abc_search_view_preferred_height = 0x7f060036;
	public static int abc_search_view_preferred_width = 0x7f060037;
	public static int abc_seekbar_track_background_height_material = 0x7f060038;
	public static int abc_seekbar_track_progress_height_material = 0x7f060039;
	public static int abc_select_dialog_padding_start_material = 0x7f06003a;
	/**
	 * abc_star_big, medium and small take 0x3b to 0x3d in alphabetical order rather than size
	 * order.
	 */
	public static int abc_star_big = 0x7f06003b;
	public static int abc_star_medium = 0x7f06003c;
	public static int abc_star_small = 0x7f06003d;
	public static int abc_switch_padding = 0x7f06003e;
	/**
	 * The abc_text_size_ run covers 0x3f through 0x50; display_1 to display_4 follow caption in
	 * digit order at 0x43 to 0x46.
	 */
	public static int abc_text_size_body_1_material = 0x7f06003f;
	public static int abc_text_size_body_2_material = 0x7f060040;
	public static int abc_text_size_button_material = 0x7f060041;
	public static int abc_text_size_caption_material = 0x7f060042;
	public static int abc_text_size_display_1_material = 0x7f060043;
	public static int abc_text_size_display_2_material = 0x7f060044;
	public static int abc_text_size_display_3_material = 0x7f060045;
	public static int abc_text_size_display_4_material = 0x7f060046;
	public static int abc_text_size_headline_material = 0x7f060047;
	public static int abc_text_size_large_material = 0x7f060048;
	public static int abc_text_size_medium_material = 0x7f060049;
	/**
	 * menu_header_material (0x4a) comes before menu_material (0x4b) because 'h' sorts before 'm'.
	 */
	public static int abc_text_size_menu_header_material = 0x7f06004a;
	public static int abc_text_size_menu_material = 0x7f06004b;
	public static int abc_text_size_small_material = 0x7f06004c;
	public static int abc_text_size_subhead_material = 0x7f06004d;
	/**
	 * subtitle_material_toolbar precedes title_material because 's' sorts before 't';
	 * title_material_toolbar extends title_material and sorts right after it, ending the abc_
	 * range at 0x50.
	 */
	public static int abc_text_size_subtitle_material_toolbar = 0x7f06004e;
	public static int abc_text_size_title_material = 0x7f06004f;
	public static int abc_text_size_title_material_toolbar = 0x7f060050;
	/**
	 * The low bits skip from 0x50 to 0x59 here, so the eight values 0x51 to 0x58 have no field in
	 * this class.
	 */
	public static int compat_button_inset_horizontal_material = 0x7f060059;
	public static int compat_button_inset_vertical_material = 0x7f06005a;
	public static int compat_button_padding_horizontal_material = 0x7f06005b;
	public static int compat_button_padding_vertical_material = 0x7f06005c;
	public static int compat_control_corner_material = 0x7f06005d;
	public static int compat_notification_large_icon_max_height = 0x7f06005e;
	public static int compat_notification_large_icon_max_width = 0x7f06005f;
	/**
	 * Another skip, from 0x5f to 0x91, before this pair.
	 */
	public static int disabled_alpha_material_dark = 0x7f060091;
	public static int disabled_alpha_material_light = 0x7f060092;
	/**
	 * highlight_alpha_material_colored sorts before its _dark and _light siblings and so takes
	 * 0x97.
	 */
	public static int highlight_alpha_material_colored = 0x7f060097;
	public static int highlight_alpha_material_dark = 0x7f060098;
	public static int highlight_alpha_material_light = 0x7f060099;
	public static int hint_alpha_material_dark = 0x7f06009a;
	public static int hint_alpha_material_light = 0x7f06009b;
	/**
	 * hint_pressed_alpha_* follow hint_alpha_* because "alpha" sorts before "pressed".
	 */
	public static int hint_pressed_alpha_material_dark = 0x7f06009c;
	public static int hint_pressed_alpha_material_light = 0x7f06009d;
	/**
	 * Ids jump from 0x9d to 0x324 before the notification_ block, which then runs to 0x332.
	 */
	public static int notification_action_icon_size = 0x7f060324;
	public static int notification_action_text_size = 0x7f060325;
	public static int notification_big_circle_margin = 0x7f060326;
	public static int notification_content_margin_start = 0x7f060327;
	public static int notification_large_icon_height = 0x7f060328;
	public static int notification_large_icon_width = 0x7f060329;
	public static int notification_main_column_padding_top = 0x7f06032a;
	public static int notification_media_narrow_margin = 0x7f06032b;
	public static int notification_right_icon_size = 0x7f06032c;
	public static int notification_right_side_padding_top = 0x7f06032d;
	public static int notification_small_icon_background_padding = 0x7f06032e;
	public static int notification_small_icon_size_as_large = 0x7f06032f;
	public static int notification_subtext_size = 0x7f060330;
	public static int notification_top_pad = 0x7f060331;
	/**
	 * notification_top_pad_large_text extends notification_top_pad and so comes straight after it
	 * at 0x332.
	 */
	public static int notification_top_pad_large_text = 0x7f060332;
	/**
	 * The tooltip_ entries continue at 0x333 without a gap.
	 */
	public static int tooltip_corner_radius = 0x7f060333;
	public static int tooltip_horizontal_padding = 0x7f060334;
	public static int tooltip_margin = 0x7f060335;
	public static int tooltip_precise_anchor_extra_offset = 0x7f060336;
	public static int tooltip_precise_anchor_threshold = 0x7f060337;
	public static int tooltip_vertical_padding = 0x7f060338;
	public static int tooltip_y_offset_non_touch = 0x7f060339;
	public static int tooltip_y_offset_touch = 0x7f06033a;
	/**
	 * The ucrop_ entries continue at 0x33b and end the class at 0x350, the highest id it holds.
	 */
	public static int ucrop_default_crop_frame_stoke_width = 0x7f06033b;
	public static int ucrop_default_crop_grid_stoke_width = 0x7f06033c;
	public static int ucrop_default_crop_logo_size = 0x7f06033d;
	public static int ucrop_default_crop_rect_corner_touch_area_line_length = 0x7f06033e;
	public static int ucrop_default_crop_rect_corner_touch_threshold = 0x7f06033f;
	public static int ucrop_default_crop_rect_min_size = 0x7f060340;
	public static int ucrop_height_crop_aspect_ratio_text = 0x7f060341;
	public static int ucrop_height_divider_shadow = 0x7f060342;
	public static int ucrop_height_horizontal_wheel_progress_line = 0x7f060343;
	public static int ucrop_height_wrapper_controls = 0x7f060344;
	public static int ucrop_height_wrapper_states = 0x7f060345;
	public static int ucrop_margin_horizontal_wheel_progress_line = 0x7f060346;
	public static int ucrop_margin_top_controls_text = 0x7f060347;
	public static int ucrop_margin_top_widget_text = 0x7f060348;
	public static int ucrop_padding_crop_frame = 0x7f060349;
	public static int ucrop_progress_size = 0x7f06034a;
	public static int ucrop_size_dot_scale_text_view = 0x7f06034b;
	public static int ucrop_size_wrapper_rotate_button = 0x7f06034c;
	public static int ucrop_text_size_controls_text = 0x7f06034d;
	public static int ucrop_text_size_widget_text = 0x7f06034e;
	public static int ucrop_width_horizontal_wheel_progress_line = 0x7f06034f;
	public static int ucrop_width_middle_wheel_progress_line = 0x7f060350;
}
