/*
 * Holds named integer resource ids, every one starting 0x7f05, with names listed in ascending
 * string order and ids rising with them. The fields are static but not final, so they are not
 * compile-time constants: they can be reassigned at runtime and cannot be used as switch case
 * labels.
 */
package app.resources;

public abstract class ColorResources {

	/**
	 * The first name in string order takes 0x7f050000 and the next takes 0x7f050001, one step per
	 * name through this block.
	 */
	public static int abc_background_cache_hint_selector_material_dark = 0x7f050000;
	public static int abc_background_cache_hint_selector_material_light = 0x7f050001;
	public static int abc_btn_colored_borderless_text_material = 0x7f050002;
	public static int abc_btn_colored_text_material = 0x7f050003;
	public static int abc_color_highlight_material = 0x7f050004;
	public static int abc_decor_view_status_guard = 0x7f050005;
	public static int abc_decor_view_status_guard_light = 0x7f050006;
	public static int abc_hint_foreground_material_dark = 0x7f050007;
	public static int abc_hint_foreground_material_light = 0x7f050008;
	/**
	 * abc_primary_text_disable_only_* precede abc_primary_text_material_* because "disable" sorts
	 * before "material", giving 0x7f050009 against 0x7f05000b.
	 */
	public static int abc_primary_text_disable_only_material_dark = 0x7f050009;
	public static int abc_primary_text_disable_only_material_light = 0x7f05000a;
	public static int abc_primary_text_material_dark = 0x7f05000b;
	public static int abc_primary_text_material_light = 0x7f05000c;
	/**
	 * The bare abc_search_url_text (0x7f05000d) sorts ahead of its _normal, _pressed and _selected
	 * forms, which follow at 0x0e to 0x10 in the low bits.
	 */
	public static int abc_search_url_text = 0x7f05000d;
	public static int abc_search_url_text_normal = 0x7f05000e;
	public static int abc_search_url_text_pressed = 0x7f05000f;
	public static int abc_search_url_text_selected = 0x7f050010;
	public static int abc_secondary_text_material_dark = 0x7f050011;
	public static int abc_secondary_text_material_light = 0x7f050012;
	public static int abc_tint_btn_checkable = 0x7f050013;
	public static int abc_tint_default = 0x7f050014;
	public static int abc_tint_edittext = 0x7f050015;
	public static int abc_tint_seek_thumb = 0x7f050016;
	public static int abc_tint_spinner = 0x7f050017;
	public static int abc_tint_switch_track = 0x7f050018;
	/**
	 * Each _dark/_light pair sits on adjacent ids with _dark first, since "d" sorts before "l":
	 * here 0x7f050019 and 0x7f05001a.
	 */
	public static int accent_material_dark = 0x7f050019;
	public static int accent_material_light = 0x7f05001a;
	/**
	 * Numbering is not contiguous: after 0x7f05001a comes 0x7f05001c, so no id here may be
	 * computed by adding one to a neighbour's value.
	 */
	public static int androidx_core_ripple_material_light = 0x7f05001c;
	public static int androidx_core_secondary_text_default_material_light = 0x7f05001d;
	public static int background_floating_material_dark = 0x7f05001f;
	public static int background_floating_material_light = 0x7f050020;
	public static int background_material_dark = 0x7f050021;
	public static int background_material_light = 0x7f050022;
	/**
	 * The low bits jump from 0x22 to 0x2a between background_material_light and this entry.
	 */
	public static int bright_foreground_disabled_material_dark = 0x7f05002a;
	public static int bright_foreground_disabled_material_light = 0x7f05002b;
	public static int bright_foreground_inverse_material_dark = 0x7f05002c;
	public static int bright_foreground_inverse_material_light = 0x7f05002d;
	public static int bright_foreground_material_dark = 0x7f05002e;
	public static int bright_foreground_material_light = 0x7f05002f;
	public static int button_material_dark = 0x7f050030;
	public static int button_material_light = 0x7f050031;
	/**
	 * The low bits leap from 0x31 to 0x74 after button_material_light.
	 */
	public static int dim_foreground_disabled_material_dark = 0x7f050074;
	public static int dim_foreground_disabled_material_light = 0x7f050075;
	public static int dim_foreground_material_dark = 0x7f050076;
	public static int dim_foreground_material_light = 0x7f050077;
	public static int error_color_material_dark = 0x7f050078;
	public static int error_color_material_light = 0x7f050079;
	public static int foreground_material_dark = 0x7f05007a;
	public static int foreground_material_light = 0x7f05007b;
	public static int highlighted_text_material_dark = 0x7f05007d;
	public static int highlighted_text_material_light = 0x7f05007e;
	/**
	 * Ids jump to 0x234 for the material_ entries; material_deep_teal_200 then takes 0x238,
	 * skipping 0x237.
	 */
	public static int material_blue_grey_800 = 0x7f050234;
	public static int material_blue_grey_900 = 0x7f050235;
	public static int material_blue_grey_950 = 0x7f050236;
	public static int material_deep_teal_200 = 0x7f050238;
	public static int material_deep_teal_500 = 0x7f050239;
	public static int material_grey_100 = 0x7f050284;
	public static int material_grey_300 = 0x7f050285;
	/**
	 * material_grey_50 (0x7f050286) falls between grey_300 and grey_600 because ordering is by
	 * string, where "50" follows "300", not by numeric value.
	 */
	public static int material_grey_50 = 0x7f050286;
	public static int material_grey_600 = 0x7f050287;
	public static int material_grey_800 = 0x7f050288;
	public static int material_grey_850 = 0x7f050289;
	public static int material_grey_900 = 0x7f05028a;
	/**
	 * After material_grey_900 at 0x28a the next id is 0x321.
	 */
	public static int notification_action_color_filter = 0x7f050321;
	public static int notification_icon_bg_color = 0x7f050322;
	/**
	 * primary_dark_* sort before primary_material_* and primary_text_*, so the dark variants take
	 * 0x325 and 0x326.
	 */
	public static int primary_dark_material_dark = 0x7f050325;
	public static int primary_dark_material_light = 0x7f050326;
	public static int primary_material_dark = 0x7f050327;
	public static int primary_material_light = 0x7f050328;
	public static int primary_text_default_material_dark = 0x7f050329;
	public static int primary_text_default_material_light = 0x7f05032a;
	public static int primary_text_disabled_material_dark = 0x7f05032b;
	public static int primary_text_disabled_material_light = 0x7f05032c;
	public static int ripple_material_dark = 0x7f05032d;
	public static int ripple_material_light = 0x7f05032e;
	public static int secondary_text_default_material_dark = 0x7f05032f;
	public static int secondary_text_default_material_light = 0x7f050330;
	public static int secondary_text_disabled_material_dark = 0x7f050331;
	public static int secondary_text_disabled_material_light = 0x7f050332;
	/**
	 * switch_thumb_disabled_* precede switch_thumb_material_* and switch_thumb_normal_*, following
	 * string order of the middle word.
	 */
	public static int switch_thumb_disabled_material_dark = 0x7f050338;
	public static int switch_thumb_disabled_material_light = 0x7f050339;
	public static int switch_thumb_material_dark = 0x7f05033a;
	public static int switch_thumb_material_light = 0x7f05033b;
	public static int switch_thumb_normal_material_dark = 0x7f05033c;
	public static int switch_thumb_normal_material_light = 0x7f05033d;
	public static int tooltip_background_dark = 0x7f05033e;
	public static int tooltip_background_light = 0x7f05033f;
	/**
	 * The ucrop_ entries run without a gap from 0x340 to 0x358, the highest id in this class.
	 */
	public static int ucrop_color_active_aspect_ratio = 0x7f050340;
	public static int ucrop_color_active_controls_color = 0x7f050341;
	public static int ucrop_color_black = 0x7f050342;
	public static int ucrop_color_blaze_orange = 0x7f050343;
	public static int ucrop_color_crop_background = 0x7f050344;
	public static int ucrop_color_default_crop_frame = 0x7f050345;
	public static int ucrop_color_default_crop_grid = 0x7f050346;
	public static int ucrop_color_default_dimmed = 0x7f050347;
	public static int ucrop_color_default_logo = 0x7f050348;
	public static int ucrop_color_ebony_clay = 0x7f050349;
	public static int ucrop_color_heather = 0x7f05034a;
	public static int ucrop_color_inactive_aspect_ratio = 0x7f05034b;
	public static int ucrop_color_inactive_controls_color = 0x7f05034c;
	public static int ucrop_color_progress_wheel_line = 0x7f05034d;
	public static int ucrop_color_statusbar = 0x7f05034e;
	public static int ucrop_color_toolbar = 0x7f05034f;
	public static int ucrop_color_toolbar_widget = 0x7f050350;
	public static int ucrop_color_white = 0x7f050351;
	public static int ucrop_color_widget = 0x7f050352;
	public static int ucrop_color_widget_active = 0x7f050353;
	public static int ucrop_color_widget_background = 0x7f050354;
	public static int ucrop_color_widget_rotate_angle = 0x7f050355;
	public static int ucrop_color_widget_rotate_mid_line = 0x7f050356;
	public static int ucrop_color_widget_text = 0x7f050357;
	public static int ucrop_scale_text_view_selector = 0x7f050358;
}
