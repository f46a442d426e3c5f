package com.bravidor.mini;

/**
 * 常量管理类
 * 
 */
public final class R {
	public static final class anim {
		public static final int activity_left_in = 0x7f040000;
		public static final int activity_left_out = 0x7f040001;
		public static final int activity_right_in = 0x7f040002;
		public static final int activity_right_out = 0x7f040003;
		public static final int game_content_top_in = 0x7f040004;
		public static final int game_content_top_out = 0x7f040005;
		public static final int item_big_to_small = 0x7f040006;
		public static final int item_small_to_big = 0x7f040007;
		public static final int push_right_in = 0x7f040008;
		public static final int push_right_out = 0x7f040009;
		public static final int umeng_fb_slide_in_from_left = 0x7f04000a;
		public static final int umeng_fb_slide_in_from_right = 0x7f04000b;
		public static final int umeng_fb_slide_out_from_left = 0x7f04000c;
		public static final int umeng_fb_slide_out_from_right = 0x7f04000d;
	}
	public static final class attr {
		public static final int Inside_Interval = 0x7f010004;
		public static final int Paint_Color = 0x7f010003;
		public static final int Paint_Width = 0x7f010002;
		public static final int fill = 0x7f010001;
		public static final int max = 0x7f010000;
		public static final int animationBitmapFormat = 0x7f010006;
		public static final int orientation = 0x7f010005;
	}
	public static final class color {
		public static final int black = 0x7f060003;
		public static final int blue = 0x7f060007;
		public static final int gold = 0x7f060002;
		public static final int green = 0x7f060006;
		public static final int more_text_hover = 0x7f060005;
		public static final int more_text_link = 0x7f060004;
		public static final int transparent = 0x7f060001;
		public static final int transparent_background = 0x7f060008;
		public static final int umeng_fb_color_btn_normal = 0x7f06000A;
		public static final int umeng_fb_color_btn_pressed = 0x7f060009;
		public static final int white = 0x7f060000;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f070000;
		public static final int activity_vertical_margin = 0x7f070001;
	}
	public static final class drawable {
		public static final int act_about_button = 0x7f020000;
		public static final int act_loading_copyright = 0x7f020001;
		public static final int act_loading_logo = 0x7f020002;
		public static final int act_loading_progress = 0x7f020003;
		public static final int act_loading_progress_pattern = 0x7f020004;
		public static final int act_main_bg = 0x7f020005;
		public static final int act_main_clean_btn_bg = 0x7f020006;
		public static final int act_main_clean_btn_hover = 0x7f020007;
		public static final int act_main_clean_btn_link = 0x7f020008;
		public static final int act_main_clean_progress_bg = 0x7f020009;
		public static final int act_main_clean_progressbar_bg = 0x7f02000a;
		public static final int act_main_guide1_bottom = 0x7f02000b;
		public static final int act_main_guide1_top = 0x7f02000c;
		public static final int act_main_guide2 = 0x7f02000d;
		public static final int act_main_new_app = 0x7f02000e;
		public static final int act_main_numer_bg = 0x7f02000f;
		public static final int act_main_save_bg_bottom = 0x7f020010;
		public static final int act_main_save_bg_top = 0x7f020011;
		public static final int act_main_save_money_count_img = 0x7f020012;
		public static final int act_main_save_money_unit = 0x7f020013;
		public static final int act_main_save_progress = 0x7f020014;
		public static final int act_main_save_progress_bg = 0x7f020015;
		public static final int act_main_save_traffic_count_img = 0x7f020016;
		public static final int act_main_save_traffic_unit_b = 0x7f020017;
		public static final int act_main_save_traffic_unit_kb = 0x7f020018;
		public static final int act_main_save_traffic_unit_mb = 0x7f020019;
		public static final int act_main_saved_text_bg = 0x7f02001A;
		public static final int act_main_setting_btn_bg = 0x7f02001B;
		public static final int act_main_setting_btn_hover = 0x7f02001C;
		public static final int act_main_setting_btn_link = 0x7f02001D;
		public static final int action_bar_bg = 0x7f02001E;
		public static final int actionbar_back_btn = 0x7f02001F;
		public static final int actionbar_back_btn_bg = 0x7f020020;
		public static final int actionbar_button_bg = 0x7f020021;
		public static final int actionbar_button_bg_normal = 0x7f0200E6;
		public static final int actionbar_button_bg_pressed = 0x7f0200E7;
		public static final int actionbar_click = 0x7f0200E3;
		public static final int actionbar_setting_imagebutton = 0x7f020022;
		public static final int actionbar_shadow = 0x7f020023;
		public static final int actionbar_title_image = 0x7f020024;
		public static final int activity_more_item_bg = 0x7f020025;
		public static final int alert_download_progress_btn_bg = 0x7f020026;
		public static final int alert_download_progress_hover = 0x7f020027;
		public static final int alert_download_progress_link = 0x7f020028;
		public static final int alert_progress = 0x7f020029;
		public static final int alert_progress_bar_bg = 0x7f02002A;
		public static final int alert_update_bg = 0x7f02002B;
		public static final int alert_update_check_btn_bg = 0x7f02002C;
		public static final int alert_update_chekc_hover = 0x7f02002D;
		public static final int alert_update_chekc_link = 0x7f02002E;
		public static final int anzhi_icon = 0x7f02002F;
		public static final int app_uninstall = 0x7f020030;
		public static final int baidu_shoufa = 0x7f020031;
		public static final int btn_about_normal = 0x7f020032;
		public static final int btn_about_pressed = 0x7f020033;
		public static final int desktop_bottom_bg = 0x7f020034;
		public static final int desktop_center_bg = 0x7f020035;
		public static final int desktop_icon_3g = 0x7f020036;
		public static final int desktop_icon_bg = 0x7f020037;
		public static final int desktop_icon_keyoff = 0x7f020038;
		public static final int desktop_icon_keyon = 0x7f020039;
		public static final int desktop_icon_text = 0x7f02003A;
		public static final int desktop_icon_wifi = 0x7f02003B;
		public static final int desktop_line = 0x7f02003C;
		public static final int desktop_network = 0x7f02003D;
		public static final int desktop_save = 0x7f02003E;
		public static final int desktop_savedata_b = 0x7f02003F;
		public static final int desktop_savedata_kb = 0x7f020040;
		public static final int desktop_savedata_mb = 0x7f020041;
		public static final int desktop_setting = 0x7f020042;
		public static final int desktop_setting_btn = 0x7f020043;
		public static final int desktop_setting_normal = 0x7f020044;
		public static final int desktop_setting_pressed = 0x7f020045;
		public static final int desktop_speed_b = 0x7f020046;
		public static final int desktop_speed_kb = 0x7f020047;
		public static final int desktop_speed_mb = 0x7f020048;
		public static final int desktop_top_bg = 0x7f020049;
		public static final int float_view_bg = 0x7f02004A;
		public static final int float_view_bg2 = 0x7f02004B;
		public static final int float_view_progress_full = 0x7f02004C;
		public static final int float_view_progress_large = 0x7f02004D;
		public static final int float_view_progress_little = 0x7f02004E;
		public static final int float_view_progress_middle = 0x7f02004F;
		public static final int guide_start_button_bg = 0x7f020050;
		public static final int guide_start_button_bg_normal = 0x7f020051;
		public static final int guide_start_button_bg_pressed = 0x7f020052;
		public static final int guide_step_indicator = 0x7f020053;
		public static final int guide_step_indicator_checked = 0x7f020054;
		public static final int guide_step_indicator_normal = 0x7f020055;
		public static final int ic_action_icon = 0x7f020056;
		public static final int ic_action_setting_normal = 0x7f020057;
		public static final int ic_action_setting_pressed = 0x7f020058;
		public static final int ic_actionbar_add = 0x7f020059;
		public static final int ic_actionbar_back_normal = 0x7f02005A;
		public static final int ic_actionbar_back_pressed = 0x7f02005B;
		public static final int ic_anzhi_icon = 0x7f02005C;
		public static final int ic_kuainiao = 0x7f02005D;
		public static final int ic_launcher = 0x7f02005E;
		public static final int ic_saved = 0x7f02005F;
		public static final int ic_saved_checked = 0x7f020060;
		public static final int ic_saved_normal = 0x7f020061;
		public static final int ic_setting_about = 0x7f020062;
		public static final int ic_setting_feedback = 0x7f020063;
		public static final int ic_setting_floatwindow = 0x7f020064;
		public static final int ic_setting_message = 0x7f020065;
		public static final int ic_setting_ramclean = 0x7f020066;
		public static final int ic_setting_recommend = 0x7f020067;
		public static final int ic_setting_upgrade = 0x7f020068;
		public static final int ic_title_setting = 0x7f020069;
		public static final int icon_large = 0x7f02006A;
		public static final int light_blue = 0x7f0200E5;
		public static final int loading_03 = 0x7f02006B;
		public static final int loading_color = 0x7f02006C;
		public static final int main__bg = 0x7f02006D;
		public static final int main_backgound = 0x7f0200E1;
		public static final int main_bottom_bg = 0x7f02006E;
		public static final int main_grid_text_color = 0x7f0200EA;
		public static final int main_left_bridge = 0x7f02006F;
		public static final int main_page_select = 0x7f020070;
		public static final int main_page_unselect = 0x7f020071;
		public static final int main_right_bridge = 0x7f020072;
		public static final int main_title_bar_bg = 0x7f020073;
		public static final int main_title_color = 0x7f0200EB;
		public static final int more_about_icon = 0x7f020074;
		public static final int more_action_bar_back_hover = 0x7f020075;
		public static final int more_action_bar_back_link = 0x7f020076;
		public static final int more_arrow = 0x7f020077;
		public static final int more_arrow_normal = 0x7f020078;
		public static final int more_arrow_pressed = 0x7f020079;
		public static final int more_block_bg = 0x7f02007A;
		public static final int more_block_seperetor = 0x7f02007B;
		public static final int more_check_update_icon = 0x7f02007C;
		public static final int more_evaluate_our_icon = 0x7f02007D;
		public static final int more_feedback_icon = 0x7f02007E;
		public static final int more_float_view_icon = 0x7f02007F;
		public static final int more_item_div_color = 0x7f0200E9;
		public static final int more_item_hover_color = 0x7f020080;
		public static final int more_item_link_color = 0x7f020081;
		public static final int more_item_text_color = 0x7f0200E8;
		public static final int more_listview_seperetor = 0x7f020082;
		public static final int more_recommend_our_icon = 0x7f020083;
		public static final int more_speedy_set_icon = 0x7f020084;
		public static final int number_0 = 0x7f020085;
		public static final int number_1 = 0x7f020086;
		public static final int number_2 = 0x7f020087;
		public static final int number_3 = 0x7f020088;
		public static final int number_4 = 0x7f020089;
		public static final int number_5 = 0x7f02008A;
		public static final int number_6 = 0x7f02008B;
		public static final int number_7 = 0x7f02008C;
		public static final int number_8 = 0x7f02008D;
		public static final int number_9 = 0x7f02008E;
		public static final int popup_bg = 0x7f02008F;
		public static final int popup_btn = 0x7f020090;
		public static final int popup_btn_normal = 0x7f020091;
		public static final int popup_btn_pressed = 0x7f020092;
		public static final int popup_split_bar = 0x7f020093;
		public static final int progress_horizontal = 0x7f020094;
		public static final int saved_ball = 0x7f020095;
		public static final int saved_dot = 0x7f020096;
		public static final int saved_number_0 = 0x7f020097;
		public static final int saved_number_1 = 0x7f020098;
		public static final int saved_number_2 = 0x7f020099;
		public static final int saved_number_3 = 0x7f02009A;
		public static final int saved_number_4 = 0x7f02009B;
		public static final int saved_number_5 = 0x7f02009C;
		public static final int saved_number_6 = 0x7f02009D;
		public static final int saved_number_7 = 0x7f02009E;
		public static final int saved_number_8 = 0x7f02009F;
		public static final int saved_number_9 = 0x7f0200A0;
		public static final int saved_text_bg_checked = 0x7f0200A1;
		public static final int saved_unit_gb = 0x7f0200A2;
		public static final int saved_unit_kb = 0x7f0200A3;
		public static final int saved_unit_mb = 0x7f0200A4;
		public static final int saved_unit_tb = 0x7f0200A5;
		public static final int solid_white = 0x7f0200E0;
		public static final int speedy_set_bg = 0x7f0200A6;
		public static final int speedy_set_item_select = 0x7f0200EC;
		public static final int speedy_set_item_unselect = 0x7f0200ED;
		public static final int speedy_set_list_view_bg = 0x7f0200A7;
		public static final int switch_off = 0x7f0200A8;
		public static final int switch_on = 0x7f0200A9;
		public static final int text_black = 0x7f0200E4;
		public static final int toast_center_bg = 0x7f0200AA;
		public static final int toast_left_bg = 0x7f0200AB;
		public static final int toast_right_bg = 0x7f0200AC;
		public static final int translucent_backgound = 0x7f0200E2;
		public static final int transparent = 0x7f0200DF;
		public static final int umeng_common_gradient_green = 0x7f0200AD;
		public static final int umeng_common_gradient_orange = 0x7f0200AE;
		public static final int umeng_common_gradient_red = 0x7f0200AF;
		public static final int umeng_fb_arrow_right = 0x7f0200B0;
		public static final int umeng_fb_back_normal = 0x7f0200B1;
		public static final int umeng_fb_back_selected = 0x7f0200B2;
		public static final int umeng_fb_back_selector = 0x7f0200B3;
		public static final int umeng_fb_bar_bg = 0x7f0200B4;
		public static final int umeng_fb_btn_bg_selector = 0x7f0200B5;
		public static final int umeng_fb_conversation_bg = 0x7f0200B6;
		public static final int umeng_fb_gradient_green = 0x7f0200B7;
		public static final int umeng_fb_gradient_orange = 0x7f0200B8;
		public static final int umeng_fb_gray_frame = 0x7f0200B9;
		public static final int umeng_fb_list_item = 0x7f0200BA;
		public static final int umeng_fb_list_item_pressed = 0x7f0200BB;
		public static final int umeng_fb_list_item_selector = 0x7f0200BC;
		public static final int umeng_fb_logo = 0x7f0200BD;
		public static final int umeng_fb_point_new = 0x7f0200BE;
		public static final int umeng_fb_point_normal = 0x7f0200BF;
		public static final int umeng_fb_reply_left_bg = 0x7f0200C0;
		public static final int umeng_fb_reply_right_bg = 0x7f0200C1;
		public static final int umeng_fb_see_list_normal = 0x7f0200C2;
		public static final int umeng_fb_see_list_pressed = 0x7f0200C3;
		public static final int umeng_fb_see_list_selector = 0x7f0200C4;
		public static final int umeng_fb_statusbar_icon = 0x7f0200C5;
		public static final int umeng_fb_submit_selector = 0x7f0200C6;
		public static final int umeng_fb_tick_normal = 0x7f0200C7;
		public static final int umeng_fb_tick_selected = 0x7f0200C8;
		public static final int umeng_fb_tick_selector = 0x7f0200C9;
		public static final int umeng_fb_top_banner = 0x7f0200CA;
		public static final int umeng_fb_user_bubble = 0x7f0200CB;
		public static final int umeng_fb_write_normal = 0x7f0200CC;
		public static final int umeng_fb_write_pressed = 0x7f0200CD;
		public static final int umeng_fb_write_selector = 0x7f0200CE;
		public static final int umeng_update_button_cancel_bg_focused = 0x7f0200CF;
		public static final int umeng_update_button_cancel_bg_normal = 0x7f0200D0;
		public static final int umeng_update_button_cancel_bg_selector = 0x7f0200D1;
		public static final int umeng_update_button_cancel_bg_tap = 0x7f0200D2;
		public static final int umeng_update_button_close_bg_selector = 0x7f0200D3;
		public static final int umeng_update_button_ok_bg_focused = 0x7f0200D4;
		public static final int umeng_update_button_ok_bg_normal = 0x7f0200D5;
		public static final int umeng_update_button_ok_bg_selector = 0x7f0200D6;
		public static final int umeng_update_button_ok_bg_tap = 0x7f0200D7;
		public static final int umeng_update_close_bg_normal = 0x7f0200D8;
		public static final int umeng_update_close_bg_tap = 0x7f0200D9;
		public static final int umeng_update_dialog_bg = 0x7f0200DA;
		public static final int umeng_update_title_bg = 0x7f0200DB;
		public static final int umeng_update_wifi_disable = 0x7f0200DC;
		public static final int wheel_bg = 0x7f0200DD;
		public static final int wheel_val = 0x7f0200DE;
	}
	public static final class id {
		public static final int ARGB_4444 = 0x7f050003;
		public static final int ARGB_8888 = 0x7f050002;
		public static final int ItemImage = 0x7f050048;
		public static final int RGB_565 = 0x7f050004;
		public static final int about_text_site = 0x7f05001C;
		public static final int about_version = 0x7f050019;
		public static final int act_main_guid_view = 0x7f05002B;
		public static final int action_add = 0x7f050022;
		public static final int action_anzhi = 0x7f05001D;
		public static final int action_back_btn = 0x7f050013;
		public static final int action_bar = 0x7f050016;
		public static final int action_bar_title = 0x7f050015;
		public static final int action_copyright = 0x7f05001E;
		public static final int action_icon = 0x7f050018;
		public static final int action_setting = 0x7f050014;
		public static final int action_site = 0x7f05001A;
		public static final int actionbar = 0x7f050021;
		public static final int activity_main_app_container = 0x7f050029;
		public static final int activity_main_page_selector = 0x7f05002A;
		public static final int activity_speedy_set_listview = 0x7f050037;
		public static final int activity_speedy_set_listview_empty_view = 0x7f050038;
		public static final int alert_more_app_name = 0x7f05003D;
		public static final int alert_more_button = 0x7f05003F;
		public static final int alert_more_icon = 0x7f05003C;
		public static final int alert_more_version_name = 0x7f05003E;
		public static final int appLayout = 0x7f050017;
		public static final int app_item_icon = 0x7f050041;
		public static final int app_item_icon_flag = 0x7f050040;
		public static final int app_item_name = 0x7f050042;
		public static final int background = 0x7f050005;
		public static final int big_window_layout = 0x7f050006;
		public static final int desktop_bottom_area = 0x7f050011;
		public static final int desktop_center_area = 0x7f05000C;
		public static final int desktop_title_area = 0x7f050007;
		public static final int float_window_switch = 0x7f050031;
		public static final int fragment_container_pie_grid = 0x7f050047;
		public static final int gridview = 0x7f050012;
		public static final int horizontal = 0x7f050001;
		public static final int image = 0x7f050046;
		public static final int image_layout = 0x7f050045;
		public static final int kuainiao_icon = 0x7f05001B;
		public static final int messageTextView = 0x7f05003A;
		public static final int momery_clean_switch = 0x7f05002F;
		public static final int more_about = 0x7f050036;
		public static final int more_feedback = 0x7f050032;
		public static final int more_float_window_switch = 0x7f050030;
		public static final int more_ramclean_switch = 0x7f05002E;
		public static final int more_recommend = 0x7f050033;
		public static final int more_update = 0x7f050034;
		public static final int more_version_code = 0x7f050035;
		public static final int msg_content = 0x7f050043;
		public static final int notification_game_name = 0x7f05004A;
		public static final int notification_notice_to_main = 0x7f05004B;
		public static final int notification_shot_icon = 0x7f050049;
		public static final int notification_time = 0x7f05004C;
		public static final int okButton = 0x7f05003B;
		public static final int pb = 0x7f050020;
		public static final int placeholder = 0x7f05002C;
		public static final int progressbar_pattern = 0x7f05006D;
		public static final int progressbar_progress = 0x7f05006C;
		public static final int save = 0x7f05000F;
		public static final int saveUnit = 0x7f050010;
		public static final int savedAllTextView = 0x7f050026;
		public static final int savedBallLayout = 0x7f050027;
		public static final int savedLayout = 0x7f050023;
		public static final int savedNumberTextView = 0x7f050028;
		public static final int savedTodayTextView = 0x7f050024;
		public static final int savedTotalTextView = 0x7f050025;
		public static final int small_window_layout = 0x7f050044;
		public static final int speed = 0x7f05000D;
		public static final int speedUnit = 0x7f05000E;
		public static final int speedy_set_item_appname = 0x7f05004E;
		public static final int speedy_set_item_icon = 0x7f05004D;
		public static final int speedy_set_item_select = 0x7f05004F;
		public static final int startButton = 0x7f05002D;
		public static final int titleTextView = 0x7f050039;
		public static final int title_icon = 0x7f050009;
		public static final int title_icon_layout = 0x7f050008;
		public static final int title_setting = 0x7f05000B;
		public static final int title_setting_layout = 0x7f05000A;
		public static final int token = 0x7f05001F;
		public static final int umeng_common_notification = 0x7f050054;
		public static final int umeng_common_notification_controller = 0x7f050051;
		public static final int umeng_common_progress_bar = 0x7f050056;
		public static final int umeng_common_progress_text = 0x7f050050;
		public static final int umeng_common_rich_notification_cancel = 0x7f050053;
		public static final int umeng_common_rich_notification_continue = 0x7f050052;
		public static final int umeng_common_title = 0x7f050055;
		public static final int umeng_fb_back = 0x7f050058;
		public static final int umeng_fb_contact_header = 0x7f050057;
		public static final int umeng_fb_contact_info = 0x7f05005A;
		public static final int umeng_fb_contact_update_at = 0x7f05005B;
		public static final int umeng_fb_conversation_contact_entry = 0x7f05005D;
		public static final int umeng_fb_conversation_header = 0x7f05005C;
		public static final int umeng_fb_conversation_list_wrapper = 0x7f05005E;
		public static final int umeng_fb_conversation_umeng_logo = 0x7f050063;
		public static final int umeng_fb_list_reply_header = 0x7f050064;
		public static final int umeng_fb_reply_content = 0x7f050062;
		public static final int umeng_fb_reply_content_wrapper = 0x7f050060;
		public static final int umeng_fb_reply_date = 0x7f050065;
		public static final int umeng_fb_reply_list = 0x7f05005F;
		public static final int umeng_fb_save = 0x7f050059;
		public static final int umeng_fb_send = 0x7f050061;
		public static final int umeng_update_content = 0x7f050068;
		public static final int umeng_update_id_cancel = 0x7f05006A;
		public static final int umeng_update_id_close = 0x7f050067;
		public static final int umeng_update_id_ignore = 0x7f05006B;
		public static final int umeng_update_id_ok = 0x7f050069;
		public static final int umeng_update_wifi_indicator = 0x7f050066;
		public static final int vertical = 0x7f050000;
	}
	public static final class layout {
		public static final int act_floatwindow = 0x7f030000;
		public static final int action_bar = 0x7f030001;
		public static final int activity_about = 0x7f030002;
		public static final int activity_loading = 0x7f030003;
		public static final int activity_main = 0x7f030004;
		public static final int activity_main_guide1 = 0x7f030005;
		public static final int activity_main_guide2 = 0x7f030006;
		public static final int activity_more = 0x7f030007;
		public static final int activity_speedy_set = 0x7f030008;
		public static final int alert_add_app_dialog = 0x7f030009;
		public static final int alert_experience_dialog = 0x7f03000A;
		public static final int alert_more_information = 0x7f03000B;
		public static final int app_grid_item = 0x7f03000C;
		public static final int custom_toast_layout = 0x7f03000D;
		public static final int float_window_small = 0x7f03000E;
		public static final int fragment_container = 0x7f03000F;
		public static final int icon_item = 0x7f030010;
		public static final int notification_shot = 0x7f030011;
		public static final int speedy_set_item = 0x7f030012;
		public static final int umeng_common_download_notification = 0x7f030013;
		public static final int umeng_fb_activity_contact = 0x7f030014;
		public static final int umeng_fb_activity_conversation = 0x7f030015;
		public static final int umeng_fb_list_header = 0x7f030016;
		public static final int umeng_fb_list_item = 0x7f030017;
		public static final int umeng_fb_new_reply_alert_dialog = 0x7f030018;
		public static final int umeng_update_dialog = 0x7f030019;
	}
	public static final class string {
		public static final int UMAppUpdate = 0x7f080062;
		public static final int UMBreak_Network = 0x7f08005A;
		public static final int UMDialog_InstallAPK = 0x7f080066;
		public static final int UMGprsCondition = 0x7f080060;
		public static final int UMIgnore = 0x7f080064;
		public static final int UMNewVersion = 0x7f08005C;
		public static final int UMNotNow = 0x7f080063;
		public static final int UMTargetSize = 0x7f08005F;
		public static final int UMToast_IsUpdating = 0x7f080065;
		public static final int UMUpdateContent = 0x7f08005D;
		public static final int UMUpdateNow = 0x7f080061;
		public static final int UMUpdateSize = 0x7f08005E;
		public static final int UMUpdateTitle = 0x7f08005B;
		public static final int about_title = 0x7f080018;
		public static final int action_settings = 0x7f080001;
		public static final int add_app_message = 0x7f080038;
		public static final int add_app_title = 0x7f080037;
		public static final int app_name = 0x7f080000;
		public static final int confirm = 0x7f080003;
		public static final int current_speed = 0x7f080016;
		public static final int feedback_input_hint = 0x7f080024;
		public static final int feedback_input_notice = 0x7f080025;
		public static final int guide_start = 0x7f080023;
		public static final int hello_world = 0x7f080002;
		public static final int loading_first_time = 0x7f080004;
		public static final int loading_loading_notice = 0x7f080005;
		public static final int main_back_confirm = 0x7f08001F;
		public static final int main_china_save = 0x7f08001E;
		public static final int main_clean_content = 0x7f08001D;
		public static final int main_experence_mode_confirm = 0x7f080029;
		public static final int main_experence_mode_message1 = 0x7f080027;
		public static final int main_experence_mode_message2 = 0x7f080028;
		public static final int main_experence_mode_title = 0x7f080026;
		public static final int main_saved_all = 0x7f080022;
		public static final int main_saved_today = 0x7f080020;
		public static final int main_saved_total = 0x7f080021;
		public static final int main_title = 0x7f08001C;
		public static final int more_about = 0x7f08000F;
		public static final int more_check_update = 0x7f08000B;
		public static final int more_evaluate_our = 0x7f080011;
		public static final int more_feed_back = 0x7f08000E;
		public static final int more_float_window_switch = 0x7f080009;
		public static final int more_list_no_clear = 0x7f08000A;
		public static final int more_memory_clear_switch = 0x7f080008;
		public static final int more_recommand_our = 0x7f080010;
		public static final int more_recommend = 0x7f08000D;
		public static final int more_shake_switch = 0x7f080007;
		public static final int more_title = 0x7f080006;
		public static final int more_token = 0x7f08000C;
		public static final int more_version_code = 0x7f080013;
		public static final int nosim_message = 0x7f080036;
		public static final int nosim_title = 0x7f080035;
		public static final int notification_content = 0x7f080039;
		public static final int save_traffic = 0x7f080017;
		public static final int setting_feedback = 0x7f080012;
		public static final int speedy_set_clean = 0x7f08001A;
		public static final int speedy_set_ignore = 0x7f08001B;
		public static final int speedy_set_title = 0x7f080019;
		public static final int tips_cleaned_memory = 0x7f08003D;
		public static final int tips_close_vpn = 0x7f08003A;
		public static final int tips_enable_mobile_data = 0x7f08003E;
		public static final int tips_enable_mobile_data_failed = 0x7f08003F;
		public static final int tips_flow_saved = 0x7f08003C;
		public static final int tips_open_vpn = 0x7f08003B;
		public static final int toast_clean_string = 0x7f080015;
		public static final int toast_traffic_count_string = 0x7f080014;
		public static final int umeng_common_action_cancel = 0x7f080044;
		public static final int umeng_common_action_continue = 0x7f080043;
		public static final int umeng_common_action_info_exist = 0x7f080040;
		public static final int umeng_common_action_pause = 0x7f080042;
		public static final int umeng_common_download_failed = 0x7f080049;
		public static final int umeng_common_download_finish = 0x7f08004A;
		public static final int umeng_common_download_notification_prefix = 0x7f080045;
		public static final int umeng_common_info_interrupt = 0x7f080041;
		public static final int umeng_common_network_break_alert = 0x7f080048;
		public static final int umeng_common_patch_finish = 0x7f08004B;
		public static final int umeng_common_start_download_notification = 0x7f080046;
		public static final int umeng_common_start_patch_notification = 0x7f080047;
		public static final int umeng_fb_back = 0x7f08004E;
		public static final int umeng_fb_contact_info = 0x7f080051;
		public static final int umeng_fb_contact_info_hint = 0x7f08004C;
		public static final int umeng_fb_contact_title = 0x7f080050;
		public static final int umeng_fb_contact_update_at = 0x7f08004D;
		public static final int umeng_fb_notification_content_formatter_multiple_msg = 0x7f080059;
		public static final int umeng_fb_notification_content_formatter_single_msg = 0x7f080058;
		public static final int umeng_fb_notification_ticker_text = 0x7f080057;
		public static final int umeng_fb_powered_by = 0x7f080056;
		public static final int umeng_fb_reply_content_default = 0x7f080054;
		public static final int umeng_fb_reply_content_hint = 0x7f080052;
		public static final int umeng_fb_reply_date_default = 0x7f080055;
		public static final int umeng_fb_send = 0x7f080053;
		public static final int umeng_fb_title = 0x7f08004F;
		public static final int update_checking_new_ver = 0x7f08002B;
		public static final int update_download_error = 0x7f080030;
		public static final int update_download_new_ver = 0x7f08002D;
		public static final int update_downloading_new_ver = 0x7f08002F;
		public static final int update_found_new_ver = 0x7f08002C;
		public static final int update_ignore_new_ver = 0x7f08002E;
		public static final int update_network_invalid = 0x7f08002A;
		public static final int update_no_update_cancel = 0x7f080034;
		public static final int update_no_update_confirm = 0x7f080033;
		public static final int update_no_update_message = 0x7f080032;
		public static final int update_no_update_title = 0x7f080031;
	}
	public static final class style {
		public static final int AboutText = 0x7f090006;
		public static final int AppBaseTheme = 0x7f090000;
		public static final int AppTheme = 0x7f090001;
		public static final int DialogStyle = 0x7f090008;
		public static final int MoreIcon = 0x7f090005;
		public static final int MoreSwitchButton = 0x7f090007;
		public static final int MoreText = 0x7f090004;
		public static final int Theme_Translucent = 0x7f090003;
		public static final int activityAnimation = 0x7f090002;
		public static final int dialog = 0x7f090009;
	}
	public static final class styleable {
		/** Attributes that can be assigned to a CircleProgressBar.
        @see #CircleProgressBar_Inside_Interval
        @see #CircleProgressBar_Paint_Color
        @see #CircleProgressBar_Paint_Width
        @see #CircleProgressBar_fill
        @see #CircleProgressBar_max
     */
		public static final int[] CircleProgressBar = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004 }; 
		/**
          <p>This symbol is the offset where the  
      attribute's value can be found in the <a href="#CircleProgressBar">CircleProgressBar</a>
      array.
   
      @attr name com.bravidor.mini:Inside_Interval
    */
		public static final int CircleProgressBar_Inside_Interval = 4; 
		/**
          <p>This symbol is the offset where the  
      attribute's value can be found in the <a href="#CircleProgressBar">CircleProgressBar</a>
      array.
   
      @attr name com.bravidor.mini:Paint_Color
    */
		public static final int CircleProgressBar_Paint_Color = 3; 
		/**
          <p>This symbol is the offset where the  
      attribute's value can be found in the <a href="#CircleProgressBar">CircleProgressBar</a>
      array.
   
      @attr name com.bravidor.mini:Paint_Width
    */
		public static final int CircleProgressBar_Paint_Width = 2; 
		/**
          <p>This symbol is the offset where the  
      attribute's value can be found in the <a href="#CircleProgressBar">CircleProgressBar</a>
      array.
   
      @attr name com.bravidor.mini:fill
    */
		public static final int CircleProgressBar_fill = 1; 
		/**
          <p>This symbol is the offset where the  
      attribute's value can be found in the <a href="#CircleProgressBar">CircleProgressBar</a>
      array.
   
      @attr name com.bravidor.mini:max
    */
		public static final int CircleProgressBar_max = 0; 
		/** Attributes that can be assigned to a FlipViewController.
        @see #FlipViewController_animationBitmapFormat
        @see #FlipViewController_orientation
     */
		public static final int[] FlipViewController = { 0x7f010005, 0x7f010006 }; 
		/**
          <p>This symbol is the offset where the  
      attribute's value can be found in the <a href="#FlipViewController">FlipViewController</a>
      array.

     @attr name com.bravidor.mini:animationBitmapFormat
     */
		public static final int FlipViewController_animationBitmapFormat = 1; 
		/**
          <p>This symbol is the offset where the  
      attribute's value can be found in the <a href="#FlipViewController">FlipViewController</a>
      array.
   
      @attr name com.bravidor.mini:orientation
    */
		public static final int FlipViewController_orientation = 0; 
	}
}
