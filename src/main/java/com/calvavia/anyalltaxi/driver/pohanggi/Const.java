/*
 * Holds constants shared across the app: short message codes, packet framing bytes, Android
 * request and result codes, call-result and state values, a server host and port, timing and retry
 * counts, file names and a format template. Every member is public static final with a constant
 * value, so the compiler copies these values into the classes that read them, and changing one
 * means rebuilding those classes too.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

public class Const {
	// Protocol message codes
	public final static short LOGINA = 6031;
	/**
	 * With LOGINA above, this shows how several codes pair up, differing only in the leading
	 * digit: 6031 with 9031, 6022 with 9022, 6051 with 9051. The C_ and S_ names below keep this
	 * split, with C_ on 6xxx and S_ on 9xxx.
	 */
	public final static short LOGINR = 9031;
	public final static short STATA = 6022;
	public final static short STATR = 9022;
	public final static short WAITINFOR = 9021;
	public final static short WAITINFOA = 6021;
	public final static short CALL = 9082;
	public final static short CALLRUN = 6051;
	public final static short S_CALLRUN = 9051;
	public final static short CALLDONE = 6052;
	public final static short S_CALLDONE = 9052;
	public final static short CALLSUCCESS = 9083;
	public final static short CALLSUCCESS2 = 6083;
	public final static short CALLFAIL = 9084;
	public final static short NOTIALARM = 9086;
	public final static short MYORDER = 6041;
	public final static short NOTILIST = 6042;

	public final static short CALLACCEPT = 6074;
	public final static short BOOKSTART = 6055;
	public final static short BOOKSTOP = 6056;
	public final static short EMERGENCY = 6072;
	public final static short LOCAA = 6071;
	public final static short LOCAR = 9071;
	/**
	 * LOCAA2 shares its last three digits with LOCAA and LOCAR but starts with 3 rather than 6 or
	 * 9.
	 */
	public final static short LOCAA2 = 3071;
	public final static short IONBANKE = 9992;
	public final static short IONBANKR = 9993;
	public final static short SETENVA = 6073;
	public final static short SETENVR = 9073;
	public final static short SMS = 9990;
	public final static short DRIVERCANCEL = 6075;
	public final static short CENTERCANCEL = 9085;
	public final static short NOTIR = 6086;
	public final static short C_INPUT_DRIVER_INFO = 6300;
	public final static short S_INPUT_DRIVER_INFO = 9300;
	public final static short C_OUTPUT_DRIVER_INFO = 6301;
	public final static short S_OUTPUT_DRIVER_INFO = 9301;

	public final static short C_DRIVER_MESSAGE = 6310;
	public final static short S_DRIVER_MESSAGE = 9310;
	
	public final static short C_DRIVER_STAT_TODAY = 6320;
	public final static short S_DRIVER_STAT_TODAY = 9320;
	
	// Packet framing bytes
	public static final byte STX = 0x02;
	/**
	 * STX and ETX are the ASCII start-of-text and end-of-text control bytes.
	 */
	public static final byte ETX = 0x03;
	public static final byte LRC = 0x20;
	
	/**
	 * 0x1C is the ASCII file-separator control byte, which never occurs in printable text fields.
	 */
	public static final byte DELIMITER = 0x1C;
	public static final short LOG_OUT = 6000;
	public static final int RESULT_CODE_GET_IN_COMPLETED = 10;
	public static final int RESULT_CODE_GET_IN_SYNCHRONIZED = 11;
	/**
	 * Result and request codes overlap in value: RESULT_CODE_CALL_CANCEL and REQUEST_CODE_NOTICE
	 * are both 12, and REQUEST_CODE_MAIN and RESULT_CODE_MAIN are both 1. Compare a request code
	 * only with request constants and a result code only with result constants.
	 */
	public static final int RESULT_CODE_CALL_CANCEL = 12;
	public static final int RESULT_CODE_CALL_COMPLETED = 20;
	public static final int REQUEST_CODE_NOTICE = 12;
	public static final int REQUEST_CODE_HISTORY = 13;
	public static final int REQUEST_CODE_HISTORY_TODAY = 14;
	public static final int REQUEST_CODE_MENU = 11;
	public static final int REQUEST_CODE_MAIN = 1;
	public static final int RESULT_CODE_MAIN = 1;
	public static final int REQUEST_CODE_GET_IN = 2;
	public static final int REQUEST_CODE_GET_OUT = 3;
	public static final int REQUEST_CODE_INPUT = 21;

	public static final String IP = "203.0.113.10";
	/**
	 * Host and port are compile-time constants, so pointing the app at another server means
	 * rebuilding.
	 */
	public static final int PORT = 5002;

	public static final int CALL_FAILURE_CLOSE_TIME = 5;
	public static final int CALL_ACCEPT_MAX_WAIT_TIME = 16;
	public static final int CONECTION_RETRY_COUNT = 2;

	public static final int RESULT_CODE_FINISH = 99;
	public static final int RESULT_CODE_LOGIN = 100; 
	/**
	 * Because this is a constant false, the compiler drops any block guarded by if (D).
	 */
	public static final boolean D = false;	
	
	/**
	 * Call results run from 0 to 8 with no gaps, stored as bytes. Below, work states run from 0 to
	 * 5 and car states from 0 to 1.
	 */
	public static final byte CALL_RESULT_REGISTERED = 0; 
	public static final byte CALL_RESULT_ALLOCATION = 1; 
	public static final byte CALL_RESULT_DRIVE = 2; 
	public static final byte CALL_RESULT_COMPLETION = 3; 
	public static final byte CALL_RESULT_CANCEL = 4; 
	public static final byte CALL_RESULT_WAIT = 5; 
	public static final byte CALL_RESULT_RESERVATION = 6; 
	public static final byte CALL_RESULT_CALL = 7; 
	public static final byte CALL_RESULT_REJECTION = 8; 
	
	public static final int WORK_STATE_EXIT = 0; 
	public static final int WORK_STATE_WAIT = 1; 
	public static final int WORK_STATE_CALL = 2; 
	public static final int WORK_STATE_ALLOCATION = 3; 
	public static final int WORK_STATE_FULL = 4; 
	public static final int WORK_STATE_EMERGENCY = 5;
	
	public static final int CAR_STATE_EMPTY = 0; 
	public static final int CAR_STATE_FULL = 1; 
	
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final String TAG = "DEBUG";
	
	public static final int REQUEST_PICK_FROM_CAMERA = 31;
	public static final int REQUEST_PICK_FROM_ALBUM = 32;
	public static final int REQUEST_PICK_FROM_CROP = 33;
	
	public static final String FILE_NAME_PHONE_NUMBER = "phone_number.dat";
	public static final String FILE_NAME_AGREEMENT = "agreement.dat";
	
	// 180 days in milliseconds
	public static final long INTERVAL_COMPLETED_CALL_SEARCH = 180 * 24 * 60 * 60 * 1000L;
	/**
	 * In the interval just above, the L on the last factor makes only the final multiply long.
	 * 180*24*60*60 is 15,552,000 as an int, and times 1000L it becomes 15,552,000,000, which is
	 * above Integer.MAX_VALUE (2,147,483,647), so the long type is required.
	 */
	public static final int LIST_AUTO_SCROLL_SIZE = 2;
	
	public static final int NOTIFICATIONMANAGER_ID = 8634012;
	
	/**
	 * The template has four %s slots, filled in order by name, pos_x, pos_y and key. String.format
	 * with fewer arguments throws MissingFormatArgumentException, and extra arguments are ignored.
	 */
	public static final String kimgisa = "kimgisa://addPOI?name=%s&coord_type=wgs84&pos_x=%s&pos_y=%s&uid=01011112222&key=%s";
}
