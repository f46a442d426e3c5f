/*
 * Holds app-wide constants: carrier and network-status codes, RPC and web endpoints built from one
 * host, connection settings, analytics event ids and a download folder. Most are final, but
 * OPENING_VPN and GAME_INFO_CHANGE are plain statics that any class can reassign.
 */
package com.bravidor.mini;

import android.os.Environment;

public class Constants {

	/**
	 * Carrier codes run from 0 to 3. The three RPC domain strings below share their name prefixes
	 * with codes 0, 1 and 2, while code 3 has no matching domain.
	 */
	public static final int NETWORK_TYPE_CHINA_MOBILE = 0;
	public static final int NETWORK_TYPE_CHINA_UNICOM = 1;
	public static final int NETWORK_TYPE_CHINA_TELECOM = 2;
	public static final int NETWORK_TYPE_OTHER = 3;

	public final static String NETWORK_TYPE_CHINA_MOBILE_RPC_DOMAIN = "cm.a.rpcvendor.example";
	public final static String NETWORK_TYPE_CHINA_UNICOM_RPC_DOMAIN = "cu.a.rpcvendor.example";
	public final static String NETWORK_TYPE_CHINA_TELECOM_RPC_DOMAIN = "ct.a.rpcvendor.example";

	public static final String WIFI = "wifi";
	public static final String GPRS = "gprs";
	/**
	 * Network status codes run from 0 to 4. They are separate from the carrier codes above even
	 * though both sets start at 0, so the two must not be mixed.
	 */
	public static final int NETWORK_STATUS_WIFI = 0;
	public static final int NETWORK_STATUS_MOBILE = 1;
	public static final int NETWORK_STATUS_NULL = 2;
	public static final int NETWORK_STATUS_MOBILE_PROXY = 3;
	public static final int NETWORK_STATUS_MOBILE_SYS = 4;

	public static final String RPC_URL = "http://rpc.rpcvendor.example/rpc-android/";
	private static final String TEST_URL_HOST = "https://api.appvendor.example/";
	private static final String USER_SAVE_PRIFIX ="miniqb/bsr/";
	private static final String CHINA_SAVE_PRIFIX ="miniqb/bst/";
	/**
	 * These endpoint strings are joined once at class load. For example, MINI_QB_CHINA_SAVE_URL is
	 * TEST_URL_HOST followed by CHINA_SAVE_PRIFIX, and RPC_APP_DWON_URL is the host plus the
	 * promotion and down segments. Every prefix ends in a slash, so a segment appended to one
	 * needs no leading slash.
	 */
	public static final String MINI_QB_CHINA_SAVE_URL =TEST_URL_HOST+CHINA_SAVE_PRIFIX;
	public static final String MINI_QB_USER_SAVE_URL =TEST_URL_HOST+USER_SAVE_PRIFIX;
	public static final String RPC_URL_HOST_QB = TEST_URL_HOST+"promotion/";
	public static final String RPC_GET_APP_INFO_URL = RPC_URL_HOST_QB+"list/";
    public static final String RPC_APP_DWON_URL= RPC_URL_HOST_QB+"down/";

	public static final Byte COMMAND_ACTIVE = 1;
    
	
	public static final boolean DEBUG = false;
	
	/**
	 * A mutable global flag rather than a final one, so its value is shared by every class that
	 * reads Constants.
	 */
	public static boolean OPENING_VPN = false;
	

	
    public static final String CTWAP_HOST = "10.0.0.120";
    
    public static final String CM_UNION_WAP_HOST = "10.0.0.172";
    
    /**
     * Both timeouts evaluate to 10 * 1000 = 10000.
     */
    public static final int TIMEOUT_4_CONN = 10 * 1000;
    public static final int TIMEOUT_4_READ = 10 * 1000;

    public static String GAME_INFO_CHANGE = "com.bravidor.gamepiechange";
    
    /**
     * These are event ids passed to MobclickAgent.onEvent. LoadingActivity sends
     * UM_EVENT_FIRST_LAUNCH, UM_EVENT_SIM_NOT_FOUND and UM_EVENT_APP_COUNT. Changing a string
     * records the event under a new name.
     */
    public static final String UM_EVENT_FIRST_OPEN_VPN = "101_FirstOpenVpn";
    public static final String UM_EVENT_FIRST_LAUNCH = "102_first_launch";
    public static final String UM_EVENT_FINISH_GUIDE = "103_finish_guide";
    public static final String UM_EVENT_ENABLE_MOBILE_DATA = "103_enable_mobile_data";
    public static final String UM_EVENT_SIM_NOT_FOUND = "110_sim_not_found";
    public static final String UM_EVENT_ADD_APP = "110_add_app";
    public static final String UM_EVENT_FINISHED_EXPERENCE_MODE = "101_FinishedExperenceMode";
    public static final String UM_EVENT_NOT_USED = "101_NotUsedOnFirst";
    public static final String UM_EVENT_APP_COUNT = "090_InstalledAppCountOnFirst";
    public static final String UM_EVENT_NOT_USE_COUNT = "090_NotUsedOnFirst";
    public static final String UM_EVENT_UPDATE_CHECK = "110_update_check";
    public static final String UM_EVENT_UPDATE_DOWNLOAD = "110_update_download";
    public static final String UM_EVENT_UPDATE_IGNORE = "110_update_ignore";
    public static final String UM_EVENT_CLICK_FLOATWINDOW = "102_click_floatwindow";
    public static final String UM_EVENT_CLICK_FLOATWINDOW_ICON = "102_click_floatwindow_icon";
    public static final String UM_EVENT_CLICK_FLOATWINDOW_APP = "102_click_floatwindow_app";
    public static final String UM_EVENT_CLICK_FLOATWINDOW_SETTING = "102_click_floatwindow_setting";
    public static final String UM_EVENT_CLOSE_FLOATWINDOW = "102_close_floatwindow";

    /**
     * Computed once, when Constants is first loaded, from the external storage directory plus
     * "/apk/".
     */
    public static final String APK_PATH = Environment.getExternalStorageDirectory() + "/apk/";
	/**
	 * The port is kept as a String, so it must be parsed before any numeric use.
	 */
	public static final  String PORT = "63128";

}
