package com.quanetia.id3xx;

/**
 * Byte codes, status values, timeouts and size limits shared by the fingerprint packet code. Codes
 * above 0x7f are cast to byte, so they are negative when compared as Java bytes.
 */
final class FingerprintCommand {
	
	public static final byte CMD_SYS_WP = 0x11;
	public static final byte CMD_SYS_SP = 0x12;
	public static final byte CMD_SYS_RP = 0x13;
	public static final byte CMD_SYS_STATUS = 0x14;
	public static final byte CMD_FP_STATUS = 0x15;
	
	public static final byte CMD_VER_FEATURE = 0x20;
	
	//获取指纹特征模板
	public static final byte CMD_SCAN_TEMPLATE = (byte)0xfc;
	
	// 获取指纹图像
	public static final byte CMD_SCAN_IMAGE_X = (byte)0x83;

	//reset the fingerprint
	public static final byte CMD_RESET = (byte)0xd0;

	/**
	 * Status bytes are meant to be compared against a received byte. 0x82 and 0x83 only match a
	 * byte, not an unsigned int.
	 */
	public static final byte STATUS_ACK_NOERROR = 0x00;// no error
	public static final byte STATUS_ACK_SUCCESS = 0x61;// succeed
	public static final byte STATUS_HAVE_FP = 0x62;// have fp
	public static final byte STATUS_ACK_NODATA = 0x63;// do not have fp
	public static final byte STATUS_ACK_NOPREPARE =0x6d;	// No ready
	public static final byte STATUS_ACK_NOPRESS =0x69;		// the finger is not on sensor
	public static final byte STATUS_ACK_ERRORDATA =(byte)0x82;	//error data
	public static final byte STATUS_ACK_CORRECTDATA =(byte)0x83;	// correct data
	
	public static final int WORKMODE_VERIFY = 0x30;
	public static final int WORKMODE_SCANIMAGE = 0x31;
	public static final int WORKMODE_SCANTEMPLATE = 0x32;
	
	public static final int MAX_TRY_CNT = 3;
	
	public static final byte CODE_SYS_TIMEOUT = 0x62; 
	public static final byte CODE_SYS_WORKMODE = 0x50;
	public static final byte CODE_SYS_ALGVER = (byte)0xaa;
	public static final byte CODE_SYS_TEMPLATE_FMT = 0x51;
	public static final byte CODE_SYS_FIRMWARE_VER = 0x6e;
	//system sleep mode
	public static final byte CODE_SYS_SLEEP_MODE = (byte)0xa5;
	
	/**
	 * Timeouts in milliseconds, from short control exchanges up to large data transfers.
	 */
	public static final int TIMEOUT_CONTROL = 100;  //100ms
	public static final int TIMEOUT_MINIDATA = 200;  //200ms
	public static final int TIMEOUT_SEND = 500;		//500ms
	public static final int TIMEOUT_COMMON = 2000;   //2000ms
	public static final int TIMEOUT_LONGTIME = 3000;  //3000ms
	public static final int TIMEOUT_LARGEDATA = 10000;	//10s

	/**
	 * Sizes in bytes: 1024 minimum data, 16384 default and maximum data, 131072 per packet.
	 */
	public static final int MIN_DATA_LEN = 1024;        //1K
	public static final int DEF_PACKET_LEN = 16 * 1024;    //16k
	
	public static final int MAX_DATA_LENGTH	= 16*1024;	//16k
	public static final int MAX_PACKET_LENGTH = 128*1024;
	
	/**
	 * Same 13-byte header length as FingerSendData.HEAD_SIZE; both must change together.
	 */
	public static final int HEAD_SIZE = 13;
	
	public static final int MAX_SEND_PACKET_SIZE = 2048;  //for sending all data
	
	//get fingerprint minutiae data 获取指纹特征模板
	public static final byte MD_UPLOAD_TMP = (byte)0x93;
	public static final byte MD_GET_VER_RESULT = (byte)0x90;
	public static final byte MD_ENROLL_SCAN = (byte)0x88;
	
	//update the fingerprint firmware
	public static final byte MD_UPDATE_FW = (byte)0x72;
	
	//Cancel operation
	public static final byte CMD_CANCEL_OP = (byte)0x78;
	//put the fingerprint module to sleep
	public static final byte CMD_SLEEP = (byte)0x98;
	
	public static final byte CMD_WAKEUP = (byte)0x99;
	
}
