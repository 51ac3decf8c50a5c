/*
 * Holds app-wide constants: feature flags, message codes, dialog and request identifiers,
 * selectable font colour resources, preference key strings, a network port and a Bluetooth UUID
 * string. The nested interfaces serve only as namespaces for int constants. Some fields, such as
 * FONT_COLORS, FONT_SIZE_BASE, PORT and BLUETOOTH_UUID, are public static but not final, so any
 * code can reassign them while the app runs.
 */
package com.calretra.iclickr2.util;

import com.calretra.iclickr2.R;

public class Constants 
{
	public static final boolean ENABLE_BT = true;
	
	public static final boolean DEMO = true;
	public static final boolean BYPASS_LICENSING = true;
	public static final String VERSION = "3.0";
	
	/**
	 * Message codes run from 0 to 13 and are all distinct; CONNECTED is 0 and UPDATE_IMAGE is 1.
	 */
	public interface HANDLE_WHAT
    {
    	int UPDATE_IMAGE = 1; 
    	int CONNECTED = 0;  
    	int CONNECT_ERROR = 2; 
    	int ALERT_TIMER = 3; 
    	int UPDATE_TIME = 4;
    	int PDF_CLOSE = 5;
    	int READY = 6;
    	int SLIDEINFO_UPDATE = 7;
    	int PRELOADING = 8;
    	int UPDATE_GALLERY = 9;
    	int VIBRATE = 10;
    	int UPDATE_NOTES = 11;
    	int SHOW_PRESENTATION_ALARM = 12;
    	int SCREENCAP_OK = 13;
    }
	
	public interface RESULT_TYPE
    {
    	int SELECT_FONT_COLOR = 1;
    }
	
	/**
	 * Dialog identifiers numbered 1 to 18 with no gaps or repeats.
	 */
	public interface DIALOG
    {
    	int DIALOG_YES_NO_MESSAGE = 1;
    	int DIALOG_YES_NO_LONG_MESSAGE = 2;
    	int DIALOG_LIST = 3;
    	int DIALOG_PROGRESS = 4;
    	int DIALOG_SINGLE_CHOICE = 5;
    	int DIALOG_MULTIPLE_CHOICE = 6;
    	int DIALOG_TEXT_ENTRY = 7;
    	int DIALOG_ABOUT = 8;
    	int DIALOG_MENU = 9;
    	int DIALOG_WAIT = 10;
    	int DIALOG_SELECT_FILE = 11;
    	int DIALOG_ALERT_TIME = 12;
    	int DIALOG_SELECT_SLIDES = 13;
    	int DIALOG_BLANK_SCREEN_CANCEL = 14;
    	int DIALOG_DEMO_MSG = 15;
    	int DIALOG_BLUETOOTH_PAIR = 16;
    	int DIALOG_NETWORK_UNAVAIL = 17;
    	int DIALOG_MARKET = 18;
    }
    
	/**
	 * Twelve colour resource ids at positions 0 to 11, so any index used on this array must stay
	 * below 12.
	 */
	public static int[] FONT_COLORS = new int[]
    {
    	R.color.color_white,
    	R.color.color_brown,
    	R.color.color_block,
    	R.color.color_red,
    	R.color.color_green,
    	R.color.color_blue,
    	R.color.color_cyan,
    	R.color.color_yellow,
    	R.color.color_magenta,
    	R.color.color_orange,
    	R.color.color_purple,
    	R.color.color_lightGray,
    };
	
	public static int FONT_SIZE_BASE = 10;
	
	public static final String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Each key string below has a value equal to its field name.
	 */
	public static final String HOST_IP = "HOST_IP";
	public static final String CURRENT_HOST_IP = "CURRENT_HOST_IP";
	public static final String PRELOAD_SLIDES = "PRELOAD_SLIDES";
	public static final String ENABLE_ANIM = "ENABLE_ANIM";
	public static final String FONT_COLOR = "FONT_COLOR";
	public static final String FONT_SIZE = "FONT_SIZE";
	public static final String MOUSE_SENSITIVITY = "MOUSE_SENSITIVITY";
	public static final String PEEK_MODE = "PEEK_MODE";
	public static final String SELECTED_FILE_NAME = "SELECTED_FILE_NAME";
	public static final String FILES_PATH = "FILES_PATH";
	public static final String BLANK_COLOR = "BLANK_COLOR";
	public static final String CLICK_SOUND_IDX = "CLICK_SOUND_IDX";
	public static final String CLIENT_CAP = "CLIENT_CAP";
	
	/**
	 * Distinct request codes numbered 1 to 6.
	 */
	public static final int REQUEST_SELECT_FILE = 1;
	public static final int REQUEST_OPTIONS = 2;
	public static final int REQUEST_PRESENTATION_ALARM = 3;
	public static final int REQUEST_JUMP_TO_SLIDE = 4;
	public static final int REQUEST_ENABLE_BT = 5;
	public static final int REQUEST_RECORDING_LIST = 6;
	/**
	 * Not final, so the port can be reassigned while the app runs.
	 */
	public static int PORT = 1725;
	
	public static String BLUETOOTH_UUID = "E075D486-E23D-4887-8AF5-DAA1F6A5B172";
}
