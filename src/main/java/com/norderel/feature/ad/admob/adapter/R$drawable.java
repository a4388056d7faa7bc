/*
 * Maps drawable resource names to fixed integer IDs, one public static final int per name, so code
 * can look up drawables by name through the resource system. Each value uses the packed Android
 * resource ID layout: the top byte is the package, the next byte is the resource type, and the low
 * 16 bits are the entry index. All 147 fields share the prefix 0x7f07, so they carry the same
 * package and type bytes and differ only in the entry. The class holds no state and needs no call
 * order; callers only read the constants.
 */
package com.norderel.feature.ad.admob.adapter;

/**
 * Being final, with only a private constructor, the class cannot be subclassed or instantiated, so
 * it is used purely as a namespace of constants.
 */
public final class R$drawable {
    /**
     * Each field is a compile-time constant, so the compiler copies its value into any class that
     * reads it. Editing a number here therefore does not change classes already compiled against
     * the old value. For this first entry, 0x7f070006 splits into package 0x7f, type 0x07 and
     * entry 0x0006, which is index 6.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
    public static final int abc_action_bar_item_background_material = 0x7f070007;
    public static final int abc_btn_borderless_material = 0x7f070008;
    public static final int abc_btn_check_material = 0x7f070009;
    public static final int abc_btn_check_material_anim = 0x7f07000a;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000b;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000c;
    public static final int abc_btn_colored_material = 0x7f07000d;
    public static final int abc_btn_default_mtrl_shape = 0x7f07000e;
    public static final int abc_btn_radio_material = 0x7f07000f;
    public static final int abc_btn_radio_material_anim = 0x7f070010;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070011;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070012;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070013;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070014;
    public static final int abc_cab_background_internal_bg = 0x7f070015;
    public static final int abc_cab_background_top_material = 0x7f070016;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f070017;
    public static final int abc_control_background_material = 0x7f070018;
    public static final int abc_dialog_material_background = 0x7f070019;
    public static final int abc_edit_text_material = 0x7f07001a;
    public static final int abc_ic_ab_back_material = 0x7f07001b;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001c;
    public static final int abc_ic_clear_material = 0x7f07001d;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001e;
    public static final int abc_ic_go_search_api_material = 0x7f07001f;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070020;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070021;
    public static final int abc_ic_menu_overflow_material = 0x7f070022;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070023;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070024;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070025;
    public static final int abc_ic_search_api_material = 0x7f070026;
    public static final int abc_ic_star_black_16dp = 0x7f070027;
    public static final int abc_ic_star_black_36dp = 0x7f070028;
    public static final int abc_ic_star_black_48dp = 0x7f070029;
    public static final int abc_ic_star_half_black_16dp = 0x7f07002a;
    public static final int abc_ic_star_half_black_36dp = 0x7f07002b;
    public static final int abc_ic_star_half_black_48dp = 0x7f07002c;
    public static final int abc_ic_voice_search_api_material = 0x7f07002d;
    public static final int abc_item_background_holo_dark = 0x7f07002e;
    public static final int abc_item_background_holo_light = 0x7f07002f;
    public static final int abc_list_divider_material = 0x7f070030;
    public static final int abc_list_divider_mtrl_alpha = 0x7f070031;
    public static final int abc_list_focused_holo = 0x7f070032;
    public static final int abc_list_longpressed_holo = 0x7f070033;
    public static final int abc_list_pressed_holo_dark = 0x7f070034;
    public static final int abc_list_pressed_holo_light = 0x7f070035;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f070036;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f070037;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f070038;
    public static final int abc_list_selector_disabled_holo_light = 0x7f070039;
    public static final int abc_list_selector_holo_dark = 0x7f07003a;
    public static final int abc_list_selector_holo_light = 0x7f07003b;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003c;
    public static final int abc_popup_background_mtrl_mult = 0x7f07003d;
    public static final int abc_ratingbar_indicator_material = 0x7f07003e;
    public static final int abc_ratingbar_material = 0x7f07003f;
    public static final int abc_ratingbar_small_material = 0x7f070040;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070041;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070042;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070043;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070044;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f070045;
    public static final int abc_seekbar_thumb_material = 0x7f070046;
    public static final int abc_seekbar_tick_mark_material = 0x7f070047;
    public static final int abc_seekbar_track_material = 0x7f070048;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f070049;
    public static final int abc_spinner_textfield_background_material = 0x7f07004a;
    public static final int abc_switch_thumb_material = 0x7f07004b;
    public static final int abc_switch_track_mtrl_alpha = 0x7f07004c;
    public static final int abc_tab_indicator_material = 0x7f07004d;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004e;
    public static final int abc_text_cursor_material = 0x7f07004f;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f070050;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f070051;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070052;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070053;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070054;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f070055;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f070056;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f070057;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070058;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070059;
    public static final int abc_textfield_search_material = 0x7f07005a;
    /**
     * Fields are listed in alphabetical order, and their IDs rise with that order, but the entry
     * numbers are not contiguous. This one ends at 0x5b and the next field jumps to 0x61, so code
     * must never derive one ID by adding an offset to another.
     */
    public static final int abc_vector_test = 0x7f07005b;
    /**
     * Entry 0x61 (97) follows 0x5b (91), skipping five indexes, which again shows that
     * neighbouring names do not have neighbouring IDs.
     */
    public static final int avd_hide_password = 0x7f070061;
    public static final int avd_show_password = 0x7f070062;
    public static final int base_icon_image = 0x7f070063;
    public static final int base_icon_like = 0x7f070064;
    public static final int base_icon_liked = 0x7f070065;
    public static final int base_icon_verified_expert = 0x7f070066;
    public static final int base_icon_verified_identity = 0x7f070067;
    public static final int base_icon_verified_official = 0x7f070068;
    public static final int base_icon_vip_blue = 0x7f070069;
    public static final int base_icon_vip_red = 0x7f07006a;
    public static final int base_icon_vip_yellow = 0x7f07006b;
    public static final int base_img_empty = 0x7f07006c;
    /**
     * The entry moves from 0x6c at the previous field to 0x77 here, another gap, so only the exact
     * constant identifies this drawable.
     */
    public static final int bg_btn_ad_action = 0x7f070077;
    /**
     * The low half 0x00b8 is entry 184, well past the previous field's 0x77 (119). Reading the
     * entry as a position in this list would be wrong, since this is only the 100th field.
     */
    public static final int brvah_sample_footer_loading = 0x7f0700b8;
    public static final int brvah_sample_footer_loading_progress = 0x7f0700b9;
    public static final int btn_checkbox_checked_mtrl = 0x7f0700ba;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0700bb;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0700bc;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0700bd;
    /**
     * After 0x7f0700bd comes 0x7f0700bf, so index 0xbe matches no field in this class. Looking up
     * that ID through this class finds nothing.
     */
    public static final int btn_radio_off_mtrl = 0x7f0700bf;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0700c0;
    public static final int btn_radio_on_mtrl = 0x7f0700c1;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0700c2;
    public static final int design_bottom_navigation_item_background = 0x7f0700c3;
    public static final int design_fab_background = 0x7f0700c4;
    public static final int design_ic_visibility = 0x7f0700c5;
    public static final int design_ic_visibility_off = 0x7f0700c6;
    public static final int design_password_eye = 0x7f0700c7;
    public static final int design_snackbar_background = 0x7f0700c8;
    /**
     * The jump from 0xc8 to 0xdd keeps the ascending order, which lets a reader binary-search the
     * values while still matching names exactly.
     */
    public static final int fragmentation_help = 0x7f0700dd;
    public static final int fragmentation_ic_expandable = 0x7f0700de;
    public static final int fragmentation_ic_right = 0x7f0700df;
    public static final int fragmentation_ic_stack = 0x7f0700e0;
    /**
     * The entry 0xe3 sits between 0xe0 and 0x10f, so a change to one neighbour does not move this
     * value. Each number stands on its own.
     */
    public static final int ic_ad_close_black = 0x7f0700e3;
    /**
     * The entry here passes 0xff into 0x10f (271). The index has 16 bits, so the type byte 0x07
     * stays unchanged even though the low byte wraps.
     */
    public static final int ic_mtrl_chip_checked_black = 0x7f07010f;
    public static final int ic_mtrl_chip_checked_circle = 0x7f070110;
    public static final int ic_mtrl_chip_close_circle = 0x7f070111;
    /**
     * This field moves from 0x111 to 0x163, a gap of 82 indexes. Together with the other gaps,
     * this means the field count here cannot be used to work out the highest ID.
     */
    public static final int mtrl_snackbar_background = 0x7f070163;
    public static final int mtrl_tabs_default_indicator = 0x7f070164;
    public static final int navigation_empty_icon = 0x7f070165;
    public static final int notification_action_background = 0x7f070166;
    public static final int notification_bg = 0x7f070167;
    public static final int notification_bg_low = 0x7f070168;
    public static final int notification_bg_low_normal = 0x7f070169;
    public static final int notification_bg_low_pressed = 0x7f07016a;
    public static final int notification_bg_normal = 0x7f07016b;
    public static final int notification_bg_normal_pressed = 0x7f07016c;
    public static final int notification_icon_background = 0x7f07016d;
    public static final int notification_template_icon_bg = 0x7f07016e;
    public static final int notification_template_icon_low_bg = 0x7f07016f;
    public static final int notification_tile_bg = 0x7f070170;
    public static final int notify_panel_notification_icon_bg = 0x7f070171;
    /**
     * Entry 0x173 follows 0x171 and skips 0x172, so a value taken from these constants identifies
     * only the named drawable, not a range.
     */
    public static final int skin_btn_check = 0x7f070173;
    public static final int skin_btn_check_box = 0x7f070174;
    public static final int skin_btn_check_box_outline_blank = 0x7f070175;
    public static final int skin_btn_radio = 0x7f070176;
    public static final int skin_btn_radio_checked = 0x7f070177;
    public static final int skin_btn_radio_unchecked = 0x7f070178;
    public static final int tab_indicator = 0x7f070179;
    public static final int tooltip_frame_dark = 0x7f07017a;
    /**
     * This last field has the highest entry in the class, 0x17b, which is index 379. Every other
     * field's value is lower, which matches the ascending order seen throughout.
     */
    public static final int tooltip_frame_light = 0x7f07017b;

    /**
     * This private, empty constructor is the only constructor, so no instance of the class can be
     * created from outside it. The constants are reached only through the class name.
     */
    private R$drawable() {
    }
}
