/*
 * Drives a serial card reader over a Bluetooth RFCOMM link or over streams the caller supplies,
 * using three framed protocols that share one send buffer and one receive buffer. The first
 * protocol covers ID-card work (card search, select, read and SAM id), the second serves firmware
 * queries, and the third is a fingerprint framing that also carries system options. openDevice or
 * init must run first to set the streams; both wake the reader and exchange option values. Each
 * public command fills a request object, calls a controlDevice overload that writes the frame and
 * polls for the reply, then parses the reply held in mRecvBuffer. readCard and readCardEx chain
 * the ID-card steps into a JSON string that holds a Base64 JPEG photo.
 */
package com.quanetia.id3xx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.id3xx.meta.FingerSendData;
import com.quanetia.id3xx.meta.ICCardReaderRetData;
import com.quanetia.id3xx.meta.ICCardReaderSendData;
import com.quanetia.id3xx.meta.IDCardInfo;
import com.quanetia.id3xx.meta.IDCardReaderRetData;
import com.quanetia.id3xx.meta.IDCardReaderSendData;
import com.quanetia.id3xx.meta.IDPRPCardInfo;
import com.quanetia.id3xx.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardReader {
	private BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothSocket mBluetoothSocket;
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord when openDevice connects to the
	 * reader.
	 */
	public final static UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	
	private String mac = null;

	/**
	 * Monitor held by the public exchanges because they all reuse the same buffers and request
	 * objects; Java monitors are reentrant, so openDevice can call wakeup and the option helpers
	 * while already holding it.
	 */
	protected Object deviceLock = new Object();

	/**
	 * Fixed frames written as they are by sleep and wakeup; no reply is read for either.
	 */
	private byte[] cmd_sleep = {(byte) 0xAA, (byte) 0xAA ,(byte) 0xAA ,(byte) 0x96 ,(byte) 0x69 ,(byte) 0x00 ,(byte) 0x02 ,(byte) 0x00 ,(byte) 0x02};
	private byte[] cmd_wakeup = {(byte) 0xAA, (byte) 0xAA ,(byte) 0xAA ,(byte) 0x96 ,(byte) 0x69 ,(byte) 0x00 ,(byte) 0x02 ,(byte) 0x01 ,(byte) 0x03};

	/*
	 * 错误码
	 */
	public static final int ERROR_SUCC = 0;
	/**
	 * Negative codes returned by openDevice and placed in the "ret" field of the JSON from
	 * readCard and readCardEx; ERROR_SUCC (0) means success.
	 */
	public static final int ERROR_GET_ADAPTER_FAIL = -1;
	public static final int ERROR_ENABLE_BLUETOOTH = -2;
	public static final int ERROR_NULL_MAC = -3;
	public static final int ERROR_GET_DEVICE_FAIL = -4;
	public static final int ERROR_CONNECT_FAIL = -5;
	public static final int ERROR_NOT_SUPPORT = -6;
	public static final int ERROR_READ = -7;
	
	/**
	 * Lower-case digits used by bytesToHexString, whose output is upper-cased afterwards.
	 */
	private static final char[] HexCode = "0123456789abcdef".toCharArray();
	
	/*
	 * hardware command table
	 */
	private static byte[] cmd_voice = { 0x53, 0x53, (byte) 0xF8, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }; // 播放语音
	/**
	 * Code bytes for playVoice, indexed by the VOICE_* constants below (0 to 6); a command at or
	 * above the array length is rejected.
	 */
	private static final byte[] VOICE_DATA = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06 };
	private static final int DATA_INDEX_CODE = 4; // code位置索引, cmd_voice中data从第5位开始
	/**
	 * cmd_voice holds 22 bytes, so this index is 21.
	 */
	private static final int DATA_INDEX_CHK = cmd_voice.length - 1; // 校验位索引, cmd_voice中校验位在最后一位

	public static final int VOICE_READ_SUC = 0;
	public static final int VOICE_READ_FAI = 1;
	public static final int VOICE_READ_SUC_FINGER = 2;
	public static final int VOICE_CHECK_SUC = 3;
	public static final int VOICE_CHECK_FAI_RE = 4;
	public static final int VOICE_CONNECT_SUC = 5;
	public static final int VOICE_CONNECT_FAI = 6;

	/**
	 * Reusable request and reply objects for the ID-card protocol; each sdt* command calls free()
	 * on both before setting its command and parameter.
	 */
	private IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
	private IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
	/**
	 * IC-protocol request and reply objects, used only by getFirmwareVersion.
	 */
	private ICCardReaderSendData icCardReaderSendData = new ICCardReaderSendData();
	private ICCardReaderRetData icCardReaderRetData = new ICCardReaderRetData();

	/*
	 * 相关常量
	 */
	public static final int VERIFY_SUCCESS = 0;
	public static final int VERIFY_FAIL = 1;
	public static final int VERIFY_NO_MATCH = 2;

	/*
	 * 相关变量
	 */
	private byte[] mSendBuffer = new byte[4096];
	/**
	 * Shared reply buffer: every controlDevice overload assembles the incoming frame here, and
	 * mOutData wraps this same array, so fingerprint replies are parsed in place. Its 4096-byte
	 * size is also the largest reply accepted.
	 */
	private byte[] mRecvBuffer = new byte[4096];
	/**
	 * Scratch buffer that the IC-protocol exchange and readFPData read into before copying the
	 * bytes to mRecvBuffer.
	 */
	private byte[] mTempBuffer = new byte[4096];
	private byte[] mInBuffer = new byte[4096];

	/**
	 * mInData wraps mInBuffer and serves as the request for fingerprint and system-option
	 * commands; readFPData also reinitialises it to parse reply headers.
	 */
	private FingerSendData mInData = new FingerSendData(mInBuffer);

	private FingerSendData mOutData = new FingerSendData(mRecvBuffer);
	/**
	 * Last parsed cards. sdtReadCardExt_impl replaces them on each successful read,
	 * getLastIDCardInfo and getLastPRPIDCardInfo return them, and readCard reads its fields from
	 * them.
	 */
	private IDCardInfo mIDCardInfo = new IDCardInfo();
	private IDPRPCardInfo mIDPRPCardInfo = new IDPRPCardInfo();
	
	private boolean mbZKFinger10 = false;

	public void setFPModule(boolean bZKFinger10) {
		mbZKFinger10 = bZKFinger10;
	}

	private Context context;

	public IDCardReader() {

	}

	public IDCardReader(Context context) {
		this.context = context;
	}
	
	/**
	 * Only stored here; the address takes effect on the next openDevice call.
	 */
	public void setDevice(String mac) {
		this.mac = mac;
	}

	public IDCardInfo getLastIDCardInfo() {
		return mIDCardInfo;
	}

	public IDPRPCardInfo getLastPRPIDCardInfo() {
		return mIDPRPCardInfo;
	}

	/**
	 * 连接设备
	 * @return 
	 * Return: ERROR_XXX
	 */
	public int openDevice() {
		// The steps run in this order: check the address, get the adapter and enable it if needed,
		// resolve the device, close any earlier connection, connect the socket (closing it again
		// if that fails), fetch the streams, then wake the reader and exchange options. The
		// streams must be assigned before wakeup, because sendBuffer returns false without
		// writing while mOutputStream is null.
		synchronized (deviceLock) {
			if(null == mac || "".equals(mac)) {
				System.out.println("null mac");
				return ERROR_NULL_MAC;
			}
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null == mBluetoothAdapter) {
				System.out.println("null adapter");
				return ERROR_GET_ADAPTER_FAIL;
			}

			// When enable() succeeds, the code pauses for a fixed one second before the device
			// lookup, since enable() only starts switching the adapter on.
			if (!mBluetoothAdapter.isEnabled()) {
				if (!mBluetoothAdapter.enable()) {
					System.out.println("bluetooth is disable");
					return ERROR_ENABLE_BLUETOOTH;
				}
				try {
					Thread.sleep(1000);// 等待启动
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// getRemoteDevice throws IllegalArgumentException for an address that is not in
			// colon-separated hex form, and that exception is not caught here.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
			if (null == device) {
				System.out.println("null device");
				return ERROR_GET_DEVICE_FAIL;
			}
			try {
				closeDevice();
				mBluetoothSocket = device.createRfcommSocketToServiceRecord(myuuid);
				mBluetoothSocket.connect();

				mInputStream = mBluetoothSocket.getInputStream();
				mOutputStream = mBluetoothSocket.getOutputStream();

				// 唤醒读卡器
				wakeup();
				
				/* 加载指纹算法 */
				int[] algVer = new int[1];
				// The algorithm version read here decides whether options 0x82 and the work mode
				// are set.
				getSysOption_impl(FingerprintCommand.CODE_SYS_ALGVER, algVer);
				LogHelper.d("alg version:" + algVer[0]);
				if(algVer[0] == 0x3F || algVer[0] == 0x0F) {
					setSysOption_impl((byte) 0x82, 0x30);
					setSysOption_impl(FingerprintCommand.CODE_SYS_WORKMODE, FingerprintCommand.WORKMODE_SCANTEMPLATE);
				}
					
				int[] firmwareVer = new int[1];
				getSysOption_impl(FingerprintCommand.CODE_SYS_FIRMWARE_VER, firmwareVer);
				LogHelper.d("firmware version:" + firmwareVer[0]);
				if (mbZKFinger10) {
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeDevice();

				System.out.println("createRfcommSocketToServiceRecord or connect exception, msg=" + e.getMessage());
				return ERROR_CONNECT_FAIL;
			}
		}

		return ERROR_SUCC;
	}
	
	/**
	 * Alternative to openDevice for callers that already own a connection. It takes the two
	 * streams and runs the same wake-up and option sequence, but with no Bluetooth setup and
	 * without holding deviceLock around the whole sequence. closeDevice later closes these streams
	 * as well.
	 */
	public void init(InputStream inputStream, OutputStream outputStream){
		mInputStream = inputStream;
		mOutputStream = outputStream;
		
		// 唤醒读卡器
		wakeup();
		
		/* 加载指纹算法 */
		int[] algVer = new int[1];
		getSysOption_impl(FingerprintCommand.CODE_SYS_ALGVER, algVer);
		LogHelper.d("alg version:" + algVer[0]);
		if(algVer[0] == 0x3F || algVer[0] == 0x0F) {
			setSysOption_impl((byte) 0x82, 0x30);
			setSysOption_impl(FingerprintCommand.CODE_SYS_WORKMODE, FingerprintCommand.WORKMODE_SCANTEMPLATE);
		}
			
		int[] firmwareVer = new int[1];
		getSysOption_impl(FingerprintCommand.CODE_SYS_FIRMWARE_VER, firmwareVer);
		LogHelper.d("firmware version:" + firmwareVer[0]);
		if (mbZKFinger10) {
		}
	}

	/**
	 * 断开设备
	 */
	public void closeDevice() {
		// Closes the output stream, then the input stream, then the socket, nulling each one. An
		// IOException from one close skips the remaining ones, which keep their references.
		synchronized (deviceLock) {
			try {
				if (mOutputStream != null) {
					mOutputStream.close();
					mOutputStream = null;
				}

				if (mInputStream != null) {
					mInputStream.close();
					mInputStream = null;
				}

				if (mBluetoothSocket != null) {
					mBluetoothSocket.close();
					mBluetoothSocket = null;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void wakeup() {
		synchronized (deviceLock) {
			sendBuffer(cmd_wakeup, cmd_wakeup.length);
		}
	}

	public void sleep() {
		synchronized (deviceLock) {
			sendBuffer(cmd_sleep, cmd_sleep.length);
		}
	}
	
	/**
	 * Both the code byte and the final byte of the static cmd_voice frame are set to the chosen
	 * code. For example, command 3 writes 0x03 at indexes 4 and 21. The frame is sent without
	 * waiting for a reply, and since cmd_voice is static, every instance writes into the same
	 * array.
	 */
	public boolean playVoice(int command) {
		if (command >= VOICE_DATA.length) {
			LogHelper.w("unvalid voice command");
			return false;
		}
		synchronized (deviceLock) {
			cmd_voice[DATA_INDEX_CODE] = VOICE_DATA[command];
			cmd_voice[DATA_INDEX_CHK] = VOICE_DATA[command];
			return sendBuffer(cmd_voice, cmd_voice.length);
		}
	}

	/**
	 * 读取身份证信息
	 * JSON Format:
	 * 	{
	 * 		ret: ERROR_XX,//错误码
	 * 		samid: "",	//唯一ID
	 * 		data: {
	 * 			cardType: 1,	//卡类型，1：普通证件，2：外国人永久居留身份证，3：港澳台居住证
	 * 			name: "",	//姓名
	 * 			sex: "",	//性别
	 * 			nation: "",	//名族（仅普通证件有）
	 * 			passnum: "",//通行证号码（仅港澳台居住证有）
	 * 			visatimes: 0,//签证签发次数(港澳台居住证有)
	 * 			born: "",	//生日
	 * 			address: "",//住址（外国人永久居留身份证为空）
	 * 			licenseid: "",//身份证/通行证号码
	 * 			issueat: "",//签发地点（外国人永久居留身份证为空）
	 * 			vailddate: "",//有效期
	 * 			photo: "base64加密字符串"
	 * 		}
	 * 	}
	 * @return JSON数据, 更详细说明参考上面的JSON Format
	 * @throws JSONException
	 */
	public String readCard() throws JSONException {
		// Uses the streams that are already open; if either is null, the result carries
		// ERROR_CONNECT_FAIL with an empty data object. Otherwise the SAM id, find and select
		// commands run first. Only the return value of sdtReadCardExt(1) decides the outcome: 1, 2
		// or 3 fill data, and 0 becomes ERROR_READ.
		JSONObject result = new JSONObject();
		JSONObject info = new JSONObject();
		int nError = ERROR_SUCC;
		String samid = "";
		String photo = "";
		
		if (null == mInputStream || null == mOutputStream) {
			nError = ERROR_CONNECT_FAIL;
		} else {
			samid = sdtSAMID();
			sdtFindCard();
			sdtSelectCard();
			int retRead = sdtReadCardExt(1);

			// Types 1 and 3 both fill from mIDCardInfo. Type 1 supplies nation with blank pass
			// fields; type 3 supplies a blank nation plus the pass number and the visa count as a
			// string.
			if (retRead == IDCardType.TYPE_CARD_SFZ || retRead == IDCardType.TYPE_CARD_GAT) {
				info.put("cardType", retRead);
				info.put("name", mIDCardInfo.getName());
				info.put("sex", mIDCardInfo.getSex());
				if(retRead == IDCardType.TYPE_CARD_SFZ) {
					info.put("nation", mIDCardInfo.getNation());
					info.put("passnum", "");
					info.put("visatimes", "");
				} else {
					info.put("nation", "");
					info.put("passnum", mIDCardInfo.getPassNum());
					info.put("visatimes", Integer.toString(mIDCardInfo.getVisaTimes()));
				}
				info.put("born", mIDCardInfo.getBirth());
				info.put("address", mIDCardInfo.getAddress());
				info.put("licenseid", mIDCardInfo.getId());
				info.put("issueat", mIDCardInfo.getDepart());
				info.put("vailddate", mIDCardInfo.getValidityTime());

				// WLTService.wlt2Bmp decodes the photo into a BGR buffer of WLTService.imgLength
				// bytes and must return 1; the buffer is then turned into a Bitmap and encoded as
				// Base64 JPEG. An empty photo or a failed decode leaves the field as the empty
				// string.
				byte[] bgrBuf = new byte[WLTService.imgLength];
				Bitmap bitmap = null;
				if (mIDCardInfo.getPhotolength() > 0) {
					if (1 == WLTService.wlt2Bmp(mIDCardInfo.getPhoto(), bgrBuf)) {
						bitmap = IDPhotoHelper.Bgr2Bitmap(bgrBuf);
					}
				}

				if (null != bitmap) {
					photo = bitmapToBase64(bitmap);
					info.put("photo", photo);
				} else {
					info.put("photo", "");
				}
			} else if (retRead == IDCardType.TYPE_CARD_PRP) {
				info.put("cardType", retRead);
				info.put("name", mIDPRPCardInfo.getCnName());
				info.put("enname", mIDPRPCardInfo.getEnName());
				info.put("sex", mIDPRPCardInfo.getSex());
				info.put("country", mIDPRPCardInfo.getCountry());
				info.put("born", mIDPRPCardInfo.getBirth());
				info.put("address", "");
				info.put("licenseid", mIDPRPCardInfo.getId());
				info.put("issueat", "");
				info.put("vailddate", mIDPRPCardInfo.getValidityTime());

				byte[] bgrBuf = new byte[WLTService.imgLength];
				Bitmap bitmap = null;
				if(mIDPRPCardInfo.getPhotolength() > 0) {
					if(1 == WLTService.wlt2Bmp(mIDPRPCardInfo.getPhoto(), bgrBuf)) {
						bitmap = IDPhotoHelper.Bgr2Bitmap(bgrBuf);
					}
				}
				
				if(null != bitmap) {
					photo = bitmapToBase64(bitmap);
					info.put("photo", photo);
				} else {
					info.put("photo", "");
				}
			} else {
				nError = ERROR_READ;
			}
		}
		
		// The three keys are written on every path, so callers can always read ret, samid and
		// data, even when data is empty.
		result.put("ret", nError);
		result.put("samid", samid);
		result.put("data", info);
		
		return result.toString();
	}
	
	/**
	 * 读取身份证信息
	 * JSON Format:
	 * 	{
	 * 		ret: ERROR_XX,//错误码
	 * 		samid: "",	//唯一ID
	 * 		data: {
	 * 			name: "",	//姓名
	 * 			sex: "",	//性别
	 * 			nation: "",	//名族（仅普通证件有）
	 * 			passnum: "",//通行证号码（仅港澳台居住证有）
	 * 			visatimes: 0,//签证签发次数(港澳台居住证有)
	 * 			born: "",	//生日
	 * 			address: "",//住址（外国人永久居留身份证为空）
	 * 			licenseid: "",//身份证/通行证号码
	 * 			issueat: "",//签发地点（外国人永久居留身份证为空）
	 * 			vailddate: "",//有效期
	 * 			photo: "base64加密字符串"
	 * 		}
	 * 	}
	 * @return JSON数据, 更详细说明参考上面的JSON Format
	 * @throws JSONException
	 */
	public String readCardEx() throws JSONException {
		// Connects with openDevice, runs the same command sequence and field mapping as readCard,
		// then closes the connection, so each call is a full connect, read and disconnect cycle.
		// If the connect fails, the openDevice code goes into ret and closeDevice is not called.
		JSONObject result = new JSONObject();
		JSONObject info = new JSONObject();
		int nError = ERROR_SUCC;
		String samid = "";
		String photo = "";
		
		nError = openDevice();
		
		if (ERROR_SUCC == nError) {
			samid = sdtSAMID();
			sdtFindCard();
			sdtSelectCard();
			int retRead = sdtReadCardExt(1);

			if (retRead == IDCardType.TYPE_CARD_SFZ || retRead == IDCardType.TYPE_CARD_GAT) {
				info.put("cardType", retRead);
				info.put("name", mIDCardInfo.getName());
				info.put("sex", mIDCardInfo.getSex());
				if(retRead == IDCardType.TYPE_CARD_SFZ) {
					info.put("nation", mIDCardInfo.getNation());
					info.put("passnum", "");
					info.put("visatimes", "");
				} else {
					info.put("nation", "");
					info.put("passnum", mIDCardInfo.getPassNum());
					info.put("visatimes", Integer.toString(mIDCardInfo.getVisaTimes()));
				}
				info.put("born", mIDCardInfo.getBirth());
				info.put("address", mIDCardInfo.getAddress());
				info.put("licenseid", mIDCardInfo.getId());
				info.put("issueat", mIDCardInfo.getDepart());
				info.put("vailddate", mIDCardInfo.getValidityTime());

				byte[] bgrBuf = new byte[WLTService.imgLength];
				Bitmap bitmap = null;
				if (mIDCardInfo.getPhotolength() > 0) {
					if (1 == WLTService.wlt2Bmp(mIDCardInfo.getPhoto(), bgrBuf)) {
						bitmap = IDPhotoHelper.Bgr2Bitmap(bgrBuf);
					}
				}

				if (null != bitmap) {
					photo = bitmapToBase64(bitmap);
					info.put("photo", photo);
				} else {
					info.put("photo", "");
				}
			} else if (retRead == IDCardType.TYPE_CARD_PRP) {
				info.put("cardType", retRead);
				info.put("name", mIDPRPCardInfo.getCnName());
				info.put("enname", mIDPRPCardInfo.getEnName());
				info.put("sex", mIDPRPCardInfo.getSex());
				info.put("country", mIDPRPCardInfo.getCountry());
				info.put("born", mIDPRPCardInfo.getBirth());
				info.put("address", "");
				info.put("licenseid", mIDPRPCardInfo.getId());
				info.put("issueat", "");
				info.put("vailddate", mIDPRPCardInfo.getValidityTime());

				byte[] bgrBuf = new byte[WLTService.imgLength];
				Bitmap bitmap = null;
				if(mIDPRPCardInfo.getPhotolength() > 0) {
					if(1 == WLTService.wlt2Bmp(mIDPRPCardInfo.getPhoto(), bgrBuf)) {
						bitmap = IDPhotoHelper.Bgr2Bitmap(bgrBuf);
					}
				}
				
				if(null != bitmap) {
					photo = bitmapToBase64(bitmap);
					info.put("photo", photo);
				} else {
					info.put("photo", "");
				}
			} else {
				nError = ERROR_READ;
			}
			closeDevice();
		}
		
		result.put("ret", nError);
		result.put("samid", samid);
		result.put("data", info);

		return result.toString();
	}
	
	/**
	 * Converts the first length bytes into upper-case hex, two characters per byte. For example,
	 * {0x0A, (byte)0xFF} with length 2 gives "0AFF".
	 * The unsigned shift and the masks keep negative bytes from sign-extending into the digit
	 * index. Null input gives "".
	 */
	public static String bytesToHexString(byte[] bytes, int length) {
		if (null == bytes) {
			return "";
		}

		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			stringBuilder.append(HexCode[(bytes[i] >>> 4) & 0xf]);
			stringBuilder.append(HexCode[(bytes[i]) & 0xf]);
		}

		return stringBuilder.toString().toUpperCase();
	}

	/**
	 * Writes len bytes of buffer and returns true; it returns false when there is no output stream
	 * or when the write throws.
	 */
	private boolean sendBuffer(byte[] buffer, int len) {
		boolean result = true;
		try {
			if (mOutputStream != null) {
				// Bytes already waiting on the input are discarded before writing, so leftovers
				// from an earlier reply are not taken as the start of this command's reply.
				if (null != mInputStream) {
					int length = mInputStream.available();
					mInputStream.skip(length);
				}

				mOutputStream.write(buffer, 0, len);
				LogHelper.i(bytesToHexString(buffer, len));
				
				try {
					// Each send is followed by a 50 ms pause before the caller starts polling for
					// the reply.
					Thread.sleep(50);// 等待发送缓冲区清空
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			LogHelper.i("sendbuffer exception");
			result = false;
		}
		return result;
	}

	/**
	 * Non-blocking read: only what available() reports is read, capped at size. A result of 0
	 * means nothing was pending, or there was no stream, or an IOException occurred; it never
	 * means end of stream. Callers poll this method in loops bounded by their own timeouts.
	 */
	private int readBuffer(byte[] buffer, int size) {
		int readSize = 0;
		try {
			if (null == mInputStream) {
				return 0;
			}
			int requestSize = mInputStream.available();
			if (requestSize <= 0) {
				return 0;
			}
			if (requestSize > size) {
				requestSize = size;
			}

			readSize = mInputStream.read(buffer, 0, requestSize);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			readSize = 0;
		}
		if (readSize > 0) {
			LogHelper.i(bytesToHexString(buffer, readSize));
		}
		return readSize;
	}

	/**
	 * Packs the request into mSendBuffer, sends it, and collects the reply in mRecvBuffer. The
	 * first 11 bytes are read, preGetDataLen then gives the full frame length, and reading
	 * continues until that many bytes are in. The timer restarts whenever bytes arrive, so timeout
	 * limits the silence between chunks rather than the whole reply. With 2000 ms, for example,
	 * chunks arriving one second apart are still accepted. Returns true only when the full frame
	 * arrived and unPacket accepts it.
	 */
	private boolean controlDevice(IDCardReaderSendData idCardReaderSendData,
			IDCardReaderRetData idCardReaderRetData, int timeout) {
		synchronized (deviceLock) {
			int length = idCardReaderSendData.getPacketLen();
			
			if (!idCardReaderSendData.packet(mSendBuffer)) {
				return false;
			}
			if (!sendBuffer(mSendBuffer, length)) {
				return false;
			}
			
			long tickStart = System.currentTimeMillis();
			int totalsize = 11;
			int readSize = 0;
			int realLen = 0;
			int size = 0;
			while(System.currentTimeMillis() - tickStart < timeout) {
				byte[] tempBuffer = new byte[4096];
				size = readBuffer(tempBuffer, totalsize - readSize);
				if (size > 0) {
					tickStart = System.currentTimeMillis();
					System.arraycopy(tempBuffer, 0, mRecvBuffer, readSize, size);
					readSize += size;
				}
				if(realLen == 0) {
					if(readSize >= totalsize) {
						realLen = idCardReaderRetData.preGetDataLen(mRecvBuffer);
						// A declared length beyond the 4096-byte receive buffer ends the exchange
						// with false instead of overflowing mRecvBuffer.
						if(realLen > mRecvBuffer.length) {
							return false;
						}
						// A length of zero or less leaves the target at 11 bytes, so the frame
						// goes to unPacket as soon as the header is in.
						if(realLen > 0) {
							totalsize = realLen;
						}
					}
				}
				if(readSize >= totalsize) {
					break;
				}
			}
			
			LogHelper.i("readSize=" + readSize + "  totalsize=" + totalsize);
			LogHelper.i(bytesToHexString(mRecvBuffer, readSize));
			
			return (readSize >= totalsize && idCardReaderRetData.unPacket(mRecvBuffer));
		}
	}
	
	/**
	 * IC-protocol exchange that takes no lock itself; its caller getFirmwareVersion holds
	 * deviceLock. The header is 6 bytes, after which PreGetLen sets the full length. Unlike the
	 * ID-card overload, the timer does not restart on data, so timeout bounds the whole exchange.
	 */
	private boolean controlDevice(ICCardReaderSendData icCardReaderSendData, ICCardReaderRetData icCardReaderRetData,
			int timeout) {
			int length = icCardReaderSendData.getPacketLen();
			if (!icCardReaderSendData.Packet(mSendBuffer)) {
				return false;
			}
			
			if (!sendBuffer(mSendBuffer, length)) {
				return false;
			}

			long tickStart = System.currentTimeMillis();
			int totalsize = 6;
			int readSize = 0;
			int realLen = 0;
			int size = 0;
			int requestSize = mTempBuffer.length;
			while (System.currentTimeMillis() - tickStart < timeout) {
				// Before the length is known, a read may take up to a full temp buffer, capped by
				// the space left in mRecvBuffer. Afterwards each request shrinks to the bytes
				// still missing; for example, with totalsize 40 and 16 bytes read, the next
				// request is 24.
				size = readBuffer(mTempBuffer, Math.min(requestSize, mRecvBuffer.length - readSize));
				if (size > 0) {
					System.arraycopy(mTempBuffer, 0, mRecvBuffer, readSize, size);
					readSize += size;
				}

				if (realLen == 0 && readSize >= totalsize) {
					realLen = icCardReaderRetData.PreGetLen(mRecvBuffer);
					if (realLen > mRecvBuffer.length) {
						return false;
					}
					// A reported length of zero makes totalsize 0, which ends the loop and leaves
					// the outcome to UnPacket.
					totalsize = realLen;
				}

				if (size > 0 && realLen > 0) {
					requestSize = totalsize - readSize;
				}

				if (readSize >= totalsize) {
					break;
				}
			}

			if (readSize >= totalsize) {
				if (icCardReaderRetData.UnPacket(mRecvBuffer)) {
					return true;
				}
			}

			return false;
	}
	
	/**
	 * SDT SAM的ID
	 * @return SAM ID
	 */
	public String sdtSAMID() {
		// Sends command 0x12 with parameter 0xFF and needs status 0x90 plus at least 16 data
		// bytes; otherwise it returns "".
		synchronized(deviceLock) {
			idCardReaderSendData.free();
			idCardReaderRetData.free();

			idCardReaderSendData.setCmd((byte)0x12);
			idCardReaderSendData.setPara((byte)0xFF);
			boolean ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
			if(ret && idCardReaderRetData.getSw3() == (byte) 0x90 && idCardReaderRetData.getDataLen() >= 16) {
				int length = idCardReaderRetData.getDataLen();
				byte[] bufSamid = new byte[length];
				idCardReaderRetData.getData(bufSamid);
				Formatter fmt = new Formatter();
				
				// Bytes 4 to 7 and bytes 8 to 11 are each combined as little-endian 32-bit ints.
				// The masks are needed because a shifted byte is sign-extended: byte 5 set to
				// (byte)0x80 gives 0xFFFF8000 after the shift and 0x8000 after masking.
				int date = (bufSamid[4] & 0x000000FF);
				date += (bufSamid[5] << 8 & 0x0000FF00);
				date += (bufSamid[6] << 16 & 0x00FF0000);
				date += (bufSamid[7] << 24 & 0xFF000000);
				
				int unknow1 = (bufSamid[8] & 0x000000FF);
				unknow1 += (bufSamid[9] << 8 & 0x0000FF00);
				unknow1 += (bufSamid[10] << 16 & 0x00FF0000);
				unknow1 += (bufSamid[11] << 24 & 0xFF000000);
				
				int unknow2 = (bufSamid[12] & 0x000000FF);
				unknow2 += (bufSamid[13] << 8 & 0x0000FF00);
				unknow2 += (bufSamid[14] << 16 & 0x00FF0000);
				unknow2 += (bufSamid[15] << 24 & 0xFF000000);
				
				// The text is bytes 1, 0, 3 and 2 printed as signed decimals, so (byte)0xFF prints
				// as -1. Then come the int from bytes 4 to 7, the literal 000, and the int from
				// bytes 8 to 11. For example, bytes 0 to 3 of 05 00 01 00 with ints 513 and 7 give
				// "05015130007".
				fmt.format("%d%d%d%d%d000%d", bufSamid[1], bufSamid[0], bufSamid[3], bufSamid[2], date, unknow1, unknow2);
				return fmt.toString();
			}
			return "";
		}
	}

	/**
	 * SDT寻卡
	 * @return true: 寻卡成功，false:寻卡失败
	 */
	public boolean sdtFindCard() {
		// Command 0x20 with parameter 0x01; success needs status 0x9F, not the 0x90 the other
		// commands check.
		synchronized (deviceLock) {
			idCardReaderSendData.free();
			idCardReaderRetData.free();

			idCardReaderSendData.setCmd((byte) 0x20);
			idCardReaderSendData.setPara((byte) 0x01);
			boolean ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
			LogHelper.i("findCard ret=" + ret + " getSw3():" + idCardReaderRetData.getSw3());
			return (ret && (idCardReaderRetData.getSw3() == (byte) 0x9f));
		}
	}

	/**
	 * SDT选卡
	 * @return true: 选卡成功，false:选卡失败
	 */
	public boolean sdtSelectCard() {
		// Same command 0x20 with parameter 0x02; success needs status 0x90.
		synchronized (deviceLock) {
			idCardReaderSendData.free();
			idCardReaderRetData.free();

			idCardReaderSendData.setCmd((byte) 0x20);
			idCardReaderSendData.setPara((byte) 0x02);
			boolean ret = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
			LogHelper.i("selectCard ret=" + ret + " getSw3():" + idCardReaderRetData.getSw3());
			return (ret && (idCardReaderRetData.getSw3() == (byte) 0x90));
		}
	}

	/**
	 * SDT读卡
	 * @param action 0: 读普通二代证，1:读二代证、港澳台居住证和外国人永久居留身份证
	 * @param idCardInfo idCardInfo
	 * @return true: 读到普通二代证，false:其他情况
	 */
	public boolean sdtReadCard(int action, IDCardInfo idCardInfo) {
		// Returns true only for type 1. A type 2 or 3 card that reads successfully still returns
		// false here, although its data is stored for getLastIDCardInfo or getLastPRPIDCardInfo.
		int nRet = sdtReadCardExt_impl(action, idCardInfo);
		if (IDCardType.TYPE_CARD_SFZ == nRet) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sends command 0x30. Action 0 uses parameter 0x01 with CheckType and unPacket; action 1 uses
	 * parameter 0x10 with CheckTypeEx and unPacketExt; any other action returns 0 without sending.
	 * On status 0x90, the type found by the check (1, 2 or 3) is returned and the parsed card
	 * replaces mIDCardInfo or mIDPRPCardInfo. Any other type or status gives 0 and leaves both
	 * fields unchanged.
	 */
	private int sdtReadCardExt_impl(int action, IDCardInfo idCardInfo) {
		synchronized (deviceLock) {
			int ret = 0;
			idCardReaderSendData.free();
			idCardReaderRetData.free();

			idCardReaderSendData.setCmd((byte) 0x30);
			if (action == 0) {
				idCardReaderSendData.setPara((byte) 0x01);
			} else if (action == 1) {
				idCardReaderSendData.setPara((byte) 0x10);
			} else {
				return 0;
			}

			boolean bRet = controlDevice(idCardReaderSendData, idCardReaderRetData, 2000);
			LogHelper.i("readCard ret=" + ret + " getSw3():" + idCardReaderRetData.getSw3());
			if (bRet && (idCardReaderRetData.getSw3() == (byte) 0x90)) {
				int length = idCardReaderRetData.getDataLen();
				byte[] cardInfo = new byte[length];
				idCardReaderRetData.getData(cardInfo);

				if (action == 0) {
					int licType = IDPRPCardInfo.CheckType(cardInfo, length);
					if (licType == IDCardType.TYPE_CARD_PRP) {
						mIDPRPCardInfo = new IDPRPCardInfo();
						mIDPRPCardInfo.unPacket(cardInfo, length);
						ret = licType;
					} else if(licType == IDCardType.TYPE_CARD_SFZ || licType == IDCardType.TYPE_CARD_GAT){
						if(null != idCardInfo) {
							// The caller's object becomes mIDCardInfo, so getLastIDCardInfo later
							// returns that same instance.
							mIDCardInfo = idCardInfo;
						} else {
							mIDCardInfo = new IDCardInfo();
						}
						mIDCardInfo.setCardType(licType);
						mIDCardInfo.unPacket(cardInfo, length);
						ret = licType;
					}
				} else if(action == 1){
					int licType = IDPRPCardInfo.CheckTypeEx(cardInfo, length);
					if (licType == IDCardType.TYPE_CARD_PRP) {
						mIDPRPCardInfo = new IDPRPCardInfo();
						mIDPRPCardInfo.unPacketExt(cardInfo, length);
						ret = licType;
					} else if(licType == IDCardType.TYPE_CARD_SFZ || licType == IDCardType.TYPE_CARD_GAT){
						if(null != idCardInfo) {
							mIDCardInfo = idCardInfo;
						} else {
							mIDCardInfo = new IDCardInfo();
						}
						mIDCardInfo.setCardType(licType);
						mIDCardInfo.unPacketExt(cardInfo, length);
						ret = licType;
					}
				}

				return ret;
			}
			return 0;
		}
	}
	
	/**
	 * SDT读卡
	 * @param action 0: 读普通二代证，1:读二代证、港澳台居住证和外国人永久居留身份证
	 * @return
	 * 				0:失败, 1:二代证, 2:外国人永久居留身份证, 3:港澳台居住证
	 */
	public int sdtReadCardExt(int action) {
		return sdtReadCardExt_impl(action, null);
	}


	/**
	 * 将bitmap格式的文件转换成base64加密的字符串
	 * @param bitmap 位图
	 * @return base64加密的字符串
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		// Compresses at JPEG quality 100 and Base64-encodes with NO_WRAP, so the string has no
		// line breaks; a null bitmap or an IOException gives "".
		String result = "";
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				baos.close();

				byte[] data = baos.toByteArray();
				result = Base64.encodeToString(data, Base64.NO_WRAP);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Sends fingerprint-framed command 0x13 with the option flag and stores the reply's param in
	 * param[0] whether or not the exchange succeeded. It takes no lock; getSysOption is the locked
	 * entry point.
	 */
	private void getSysOption_impl(byte flag, int param[]) {
		mInData.init();
		mOutData.init();
		mInData.setCommand(FingerprintCommand.CMD_SYS_RP);
		mInData.setFlag(flag);
		controlDevice(mInData, mOutData, FingerprintCommand.TIMEOUT_SEND);
		param[0] = mOutData.getParam();
	}
	
	
	public void getSysOption(byte flag, int param[]) {
		synchronized (deviceLock) {
			getSysOption_impl(flag, param);
		}
	}

	/**
	 * 设置读卡器的参数
	 */
	public void setSysOption_impl(byte flag, int param) {
		// Sends command 0x11 with the flag and value without checking the reply; unlike
		// setSysOption, this public method takes no lock.
		mInData.init();
		mOutData.init();
		mInData.setCommand(FingerprintCommand.CMD_SYS_WP);
		mInData.setFlag(flag);
		mInData.setParam(param);
		controlDevice(mInData, mOutData, FingerprintCommand.TIMEOUT_SEND);
	}
	
	/**
	 * 设置读卡器的参数
	 */
	public void setSysOption(byte flag, int param) {
		synchronized (deviceLock) {
			setSysOption_impl(flag, param);
		}
	}

	/**
	 * 获取固件版本号
	 * @return 固件版本号字符串
	 */
	public String getFirmwareVersion() {
		// Command 0x86 over the IC protocol with a 5000 ms total timeout. A nonzero status gives
		// ""; otherwise the data minus its last byte is decoded with the platform default charset.
		synchronized (deviceLock) {
			icCardReaderRetData.free();
			icCardReaderSendData.free();
			icCardReaderSendData.setCmd((byte) 0x86); // 读固件版本
			controlDevice(icCardReaderSendData, icCardReaderRetData, 5000);
			if (icCardReaderRetData.getStatus() != 0) {
				return "";
			} else {
				return new String(icCardReaderRetData.getData(), 0, icCardReaderRetData.getDataLen() - 1);
			}

		}
	}

	/**
	 * A feature of 1024 bytes or more sends its first 1024 bytes with param 2, and one of 512 to
	 * 1023 bytes sends its first 512 with param 1; a shorter array sets neither. The method
	 * returns true only when controlDevice returns 0 and the reply flag is 0x61.
	 */
	public boolean uploadFinger(byte[] feature) {
		synchronized (deviceLock) {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.MD_UPLOAD_TMP);
			if (feature.length >= 1024) {
				mInData.setParam(2);
				mInData.setBuffer(feature, 1024);
			} else if (feature.length >= 512) {
				mInData.setParam(1);
				mInData.setBuffer(feature, 512);
			}
			int nRet = controlDevice(mInData, mOutData, FingerprintCommand.TIMEOUT_LONGTIME);
			if (nRet == 0 && mOutData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 验证当前指纹与用户上传的指纹是否匹配
	 * @return VERIFY_SUCCESS: 验证成功, 验证成功表示当前指纹与上传的指纹是同一根手指的指纹
	 *         VERIFY_FAIL:验证失败
	 *         VERIFY_NO_MATCH：验证的指纹与用户上传的指纹不相同，这根手指指纹未上传
	 */
	public int verifyFinger() {
		// The return value of controlDevice is not used; the reply flag alone decides the result:
		// 0x61 means success, 0x63 means fail, and anything else means no match.
		synchronized (deviceLock) {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.MD_GET_VER_RESULT);
			controlDevice(mInData, mOutData, FingerprintCommand.TIMEOUT_LONGTIME);
			if (mOutData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS) {
				return VERIFY_SUCCESS;
			} else if (mOutData.getFlag() == FingerprintCommand.STATUS_ACK_NODATA) {
				return VERIFY_FAIL;
			} else {
				return VERIFY_NO_MATCH;
			}
		}
	}

	/**
	 * Command 0xFC. On flag 0x61 the template is copied into buffer through getBuffer and its
	 * length is returned; any other flag, or a non-positive length, gives 0.
	 */
	public int acquireTemplate(byte[] buffer) {
		synchronized (deviceLock) {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.CMD_SCAN_TEMPLATE);
			controlDevice(mInData, mOutData, FingerprintCommand.TIMEOUT_LONGTIME);
			if (mOutData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS) {
				int ret = mOutData.getBuffer(buffer);
				if (ret <= 0) {
					return 0;
				}
				return ret;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Reads one fingerprint reply into readBuf. The 13-byte header comes first, within a timeout
	 * that is not restarted, and the method returns 0 if no bytes came or the header is invalid.
	 * The full size is the 13 header bytes plus, when a payload exists, the payload and 4 more
	 * bytes; a 512-byte payload gives 529. A size beyond readlength gives 0. Otherwise the rest is
	 * read with the timer restarted on each chunk, and the count actually read is returned, which
	 * can be short after a timeout.
	 */
	private int readFPData(byte readBuf[], int readlength, int timeout) {
		int bufferSize = 0;
		int packetReadLength = 0;
		int totalReadLength = 0;
		int nReadLen = 0;
		// mInData is reinitialised and reused to parse the reply header. The request was already
		// serialised into mSendBuffer, so this does not change what was sent.
		mInData.init();
		long nTickStart = System.currentTimeMillis();
		// 先读取13字节的包头
		while (System.currentTimeMillis() - nTickStart <= timeout) {
			nReadLen = readBuffer(mTempBuffer, FingerSendData.HEAD_SIZE - packetReadLength);
			if (nReadLen > 0) {
				System.arraycopy(mTempBuffer, 0, readBuf, packetReadLength, nReadLen);
				packetReadLength += nReadLen;
			}

			if (packetReadLength >= FingerSendData.HEAD_SIZE) {
				LogHelper.i("read head succ!");
				break;
			}
		}

		if (packetReadLength == 0) {
			return 0;
		}

		mInData.unpacketHeadData(readBuf);
		if (!mInData.isVaildHeadData()) {
			return 0;
		}

		totalReadLength += packetReadLength;

		if (mInData.getBufferSize() > 0) {
			bufferSize = mInData.getBufferSize() + FingerSendData.HEAD_SIZE + 4;
		} else {
			bufferSize = FingerSendData.HEAD_SIZE;
		}

		if (bufferSize > readlength) {
			return 0;
		}

		long tickStart = System.currentTimeMillis();
		while (totalReadLength < bufferSize) {
			if (System.currentTimeMillis() - tickStart >= timeout) {
				break;
			}

			int nRequireSize = 4096;

			if (nRequireSize > bufferSize - totalReadLength) {
				nRequireSize = bufferSize - totalReadLength;
			}

			packetReadLength = readBuffer(mTempBuffer, nRequireSize);

			System.arraycopy(mTempBuffer, 0, readBuf, totalReadLength, packetReadLength);

			totalReadLength += packetReadLength;
			if (packetReadLength > 0) {
				tickStart = System.currentTimeMillis();
			}
		}

		return totalReadLength;
	}

	/**
	 * Packs and sends the request, without checking whether the send succeeded, then reads up to
	 * three replies and skips any whose command differs from the request's. It returns -1 when
	 * readFPData gets nothing, -2 when a reply fails isDataValid and -3 when no reply matched;
	 * flags 99, 109 and 105 give 1, and flag values outside the accepted set are logged and give
	 * -10000 - flag.
	 */
	private int controlDevice(FingerSendData sendData, FingerSendData recvData, int timeout) {
		int ret = 0;
		int sendLen = sendData.getPacketLength();
		sendData.packetData(mSendBuffer);
		sendBuffer(mSendBuffer, sendLen);
		int nTry = 0;
		while (nTry++ < FingerprintCommand.MAX_TRY_CNT) {
			int readLen = readFPData(mRecvBuffer, mRecvBuffer.length, timeout);
			if (readLen == 0) {
				ret = -1;
				break;
			}

			recvData.unpacketData(mRecvBuffer);

			if (!recvData.isDataValid()) {
				LogHelper.e("controlDevice invalid Data");
				return -2;
			}

			if (recvData.getCommand() != sendData.getCommand()) {
				LogHelper.w(
						"controlDevice sendcommand = " + sendData.getCommand() + "but recive command=" + recvData.getCommand());
				continue;
			}

			byte retFlag = recvData.getFlag();
			if (FingerprintCommand.STATUS_ACK_NODATA == retFlag || FingerprintCommand.STATUS_ACK_NOPREPARE == retFlag
					|| FingerprintCommand.STATUS_ACK_NOPRESS == retFlag) {
				ret = 1;
			} else if(FingerprintCommand.CMD_CANCEL_OP != recvData.getCommand() && 
					FingerprintCommand.STATUS_ACK_NOERROR != retFlag &&
					FingerprintCommand.STATUS_ACK_CORRECTDATA != retFlag &&
					FingerprintCommand.STATUS_ACK_SUCCESS != retFlag) {
				LogHelper.e("controlDevice operate fail,flag = " + retFlag);
				ret = -10000 - retFlag;
			} else {
				ret = 0;
			}
			break;
		}

		if (nTry > FingerprintCommand.MAX_TRY_CNT) {
			LogHelper.e("controlDevice read data timeout");
			ret = -3;
		}

		return ret;
	}
}
