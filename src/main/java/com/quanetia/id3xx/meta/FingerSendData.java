/*
 * Builds and parses one framed packet for the fingerprint module. The frame is a 13-byte head
 * (0x70 start, command, little-endian param, little-endian bufferSize, flag, head checksum, 0x0a
 * end). When bufferSize is nonzero, the head is followed by bufferSize-4 payload bytes and a
 * 4-byte little-endian payload sum. To send, callers set command, param, flag and setBuffer, then
 * packetData fills in the markers and both checksums. To receive, unpacketData (or
 * unpacketHeadData for the head alone) loads the fields, and isDataValid (or isVaildHeadData)
 * checks them afterwards; the payload lives in the array given to the constructor.
 */
package com.quanetia.id3xx.meta;

import com.quanetia.id3xx.util.LogHelper;

public class FingerSendData {
	
	private byte start = 0x0;
	private byte command = 0x0;
	private int param = 0;
	/**
	 * Counts the payload plus the 4 trailing sum bytes, so a 10-byte payload is stored as 14; 0
	 * means no payload at all.
	 */
	private int bufferSize = 0;
	private byte flag = 0x0;
	private byte checkSum = 0x0;   //this is the checksum for verifying the HEAD
	private byte end = 0x0;
	/**
	 * Held by reference from the constructor; its length caps the payload, since unpacketData
	 * rejects longer ones and setBuffer's arraycopy throws on them.
	 */
	private byte[] buffer = null;
	private int dataCheck = 0;  //this is the checksum for verifying the data buffer
	
	public static final int HEAD_SIZE = 13;
	
	public FingerSendData(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * init the attributes
	 */
	public void init() {
		// Clears every head field and the data sum but leaves the payload array as is; needed
		// before reuse, because setBuffer with length 0 does not reset bufferSize.
		this.start = 0;
		this.command = 0;
		this.param = 0;
		this.bufferSize = 0;
		this.flag = 0;
		this.checkSum = 0;
		this.end = 0;
		this.dataCheck = 0;
	}
	
	public byte getStart() {
		return start;
	}
	
	/**
	 * get command
	 */
	public byte getCommand() {
		return command;
	}
	
	public void setCommand(byte command) {
		this.command = command;
	}
	
	public int getParam() {
		return param;
	}
	
	public void setParam(int param) {
		this.param = param;
	}
	
	public byte getFlag() {
		return flag;
	}
	
	public void setFlag(byte flag) {
		this.flag = flag;
	}
	
	/**
	 * set buffer
	 * @param inBuffer
	 * @param length, length is the length of the buffer, not contain dataCheck
	 */
	public void setBuffer(byte[] inBuffer, int length) {
		//if buffer length is 0, then no buffer to send
		if(length>0) {
			// Adds room for the 4-byte data sum; with length 0, bufferSize keeps its old value, so
			// sending no payload needs a fresh or init()-ed object.
			this.bufferSize = length;
			this.bufferSize += 4;
		}
		// Throws IndexOutOfBoundsException if length exceeds either array.
		System.arraycopy(inBuffer, 0, this.buffer, 0, length);
	}

	public int getBufferSize() {
		// Reports the payload length only, without the 4 sum bytes.
		if(bufferSize>4)
			return bufferSize-4;
		else
			return 0;
	}
	
	/**
	 * get buffer
	 * @param outBuffer
	 * @return  buffer length, 0 if error
	 */
	public int getBuffer(byte[] outBuffer) {
		// Returns 0 both when there is no payload and when outBuffer is shorter than the payload.
		if(bufferSize>0 && outBuffer.length>=(bufferSize-4)) {
			System.arraycopy(buffer, 0, outBuffer, 0, bufferSize-4);
			return bufferSize-4;
		} else {
			LogHelper.e("FingerprintData getBuffer(), buffer length is not enough");
			return 0;
		}
	}
	
	/**
	 * set checkSum, checksum for head
	 */
	private void setCheckSum() {
		//checksum
		this.checkSum = calcCheckSum();
	}
	
	public byte getCheckSum() {
		return checkSum;
	}
	
	/**
	 * Each term, a signed byte or an arithmetically shifted byte of param or size, is congruent
	 * mod 256 to its unsigned byte, so the result is the low 8 bits of the sum of head bytes 0-10,
	 * e.g. start 0x70, command 0x11 and zero param, size and flag give 0x81.
	 */
	public byte calcCheckSum() {
		int checkSum = 0;
		checkSum += this.start;
		checkSum += this.command;//cmd
		checkSum += this.param & 0xff;
		checkSum += (this.param & 0xff00)>>8;
		checkSum += (this.param & 0xff0000)>>16;
		checkSum += (this.param & 0xff000000)>>24;
		checkSum += (this.bufferSize & 0xff);
		checkSum += (this.bufferSize & 0xff00)>>8;
		checkSum += (this.bufferSize & 0xff0000)>>16;
		checkSum += (this.bufferSize & 0xff000000)>>24;
		checkSum += this.flag;
		
		return (byte)(checkSum%256);
	}
	
	/**
	 * set data crc
	 */
	private void setDataCheck() {
		if(bufferSize>0) {
			// Sums only the payload, not the 4 bytes that this value is later written into.
			this.dataCheck = calcDataCheckSum(this.buffer, this.bufferSize-4);
		}
	}
	
	public int getDataCheck() {
		return dataCheck;
	}
	
	/**
	 * Adds bytes as unsigned 0-255 into an int, e.g. {0x01, 0xFF} gives 256, sent as 00 01 00 00.
	 */
	public int calcDataCheckSum(byte[] buffer, int bufferlength) {
		int nSum = 0;
		for(int i=0;i<bufferlength;i++)
			nSum += buffer[i]&0xff;
		
		return nSum;
	}
	
	public int getPacketLength() {
		// The head plus bufferSize, which already includes the sum bytes: 13 + 14 = 27 for a
		// 10-byte payload.
		return (HEAD_SIZE+bufferSize);
	}

	public boolean isDataValid() {
		// Markers are checked first, then the head sum, then the payload sum, so this must run
		// after unpacketData has filled the fields.
		if(this.start==(byte)0x70 && this.end==(byte)0xa) {
			//calc crc for header
			byte checksum = calcCheckSum();
			
			if(checksum!=this.checkSum) {
				LogHelper.e("FingerprintData isDataValid(), invalid header,crc check fail,checkSum="+checksum+"this.checkSum"+this.checkSum);
				return false;			
			}
			
			// A nonzero size under 4 cannot hold the data sum.
			if(bufferSize>0 && bufferSize<4) {
				LogHelper.e("FingerprintData isDataValid(), invalid data buffer length");
				return false;
			}
	
			//check the data
			if(bufferSize>0 && calcDataCheckSum(buffer, bufferSize-4)!=dataCheck) {
				LogHelper.e("FingerprintData isDataValid(), invalid data ,crc check fail");
				return false;
			}
			
			return true;
			
		} else {
			LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}
	}
	
	/**
	 * pick data to buffer
	 * 
	 * @param outBuffer, buffer for return packet
	 * @return length of the return packet
	 */
	public int packetData(byte[] outBuffer) {
		int nRet = 0;
		// Returns 0 without touching outBuffer when it cannot hold the whole packet.
		if(outBuffer.length<getPacketLength()) {
			LogHelper.e("FingerprintData packetData(), buffer length is not enough");
			return nRet;
		}
		
		//packet the data
		nRet = getPacketLength();
		// The markers are set before setCheckSum because calcCheckSum includes start.
		start = (byte)0x70;
		end = (byte)0xa;
		setCheckSum();
		setDataCheck();

		outBuffer[0] = this.start;
		outBuffer[1] = this.command;//cmd
		outBuffer[2] = (byte)(this.param & 0xff);
		outBuffer[3] = (byte)((this.param & 0xff00)>>8);
		outBuffer[4] = (byte)((this.param & 0xff0000)>>16);
		outBuffer[5] = (byte)((this.param & 0xff000000)>>24);
		outBuffer[6] = (byte)(this.bufferSize & 0xff);
		outBuffer[7] = (byte)((this.bufferSize & 0xff00)>>8);
		outBuffer[8] = (byte)((this.bufferSize & 0xff0000)>>16);
		outBuffer[9] = (byte)((this.bufferSize & 0xff000000)>>24);
		outBuffer[10] = this.flag;
		outBuffer[11] = this.checkSum;
		outBuffer[12] = this.end;
		
		if(bufferSize>0) {
			// The payload goes right after the head and the sum fills the last 4 bytes; for size
			// 14 that is offsets 13-22 and 23-26.
			System.arraycopy(buffer, 0, outBuffer, HEAD_SIZE, bufferSize-4);
			outBuffer[HEAD_SIZE+bufferSize-4] = (byte)(this.dataCheck&0xff);
			outBuffer[HEAD_SIZE+bufferSize-3] = (byte)((this.dataCheck&0xff00)>>8);
			outBuffer[HEAD_SIZE+bufferSize-2] = (byte)((this.dataCheck&0xff0000)>>16);
			outBuffer[HEAD_SIZE+bufferSize-1] = (byte)((this.dataCheck&0xff000000)>>24);
		}		
		return nRet;
	}
	
	/**
	 * get data from buffer for whole packet
	 * @param inBuffer
	 * @return
	 */
	public boolean unpacketData(byte[] inBuffer) {
		if(inBuffer.length<HEAD_SIZE) {
			LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
			return false;
		}
		start = inBuffer[0];
		command = inBuffer[1];
		// Little-endian: bytes 2 to 5 run low to high, each masked so a byte's sign extension does
		// not spill into higher bits.
		param = inBuffer[2]&0xff;
		param += inBuffer[3]<<8&0xff00;
		param += inBuffer[4]<<16&0xff0000;
		param += inBuffer[5]<<24&0xff000000;
		bufferSize = inBuffer[6]&0xff;
		bufferSize += inBuffer[7]<<8&0xff00;
		bufferSize += inBuffer[8]<<16&0xff0000;
		bufferSize += inBuffer[9]<<24&0xff000000;
		
		// Before anything is copied, rejects a size that is negative (top byte set), longer than
		// what follows the head, too short for the sum, or with a payload larger than the shared
		// buffer.
		if(bufferSize<0 || bufferSize>inBuffer.length-HEAD_SIZE || (this.bufferSize>0 && this.bufferSize<4)
				|| (this.bufferSize>0 && this.bufferSize-4>this.buffer.length)){
			LogHelper.e("FingerprintData unpacketData(), buffer length invalid");
			return false;
		}
		
		// Reached only after the size checks; markers and checksums are not verified here,
		// isDataValid does that.
		flag = inBuffer[10];
		checkSum = inBuffer[11];
		end = inBuffer[12];
		
		if(bufferSize>0) {
			System.arraycopy(inBuffer, HEAD_SIZE, this.buffer, 0, this.bufferSize-4);
			dataCheck = inBuffer[HEAD_SIZE+bufferSize-4]&0xff;
			dataCheck += inBuffer[HEAD_SIZE+bufferSize-3]<<8&0xff00;
			dataCheck += inBuffer[HEAD_SIZE+bufferSize-2]<<16&0xff0000;
			dataCheck += inBuffer[HEAD_SIZE+bufferSize-1]<<24&0xff000000;
		}

		return true;
	}

	/**
	 * get data from buffer for HEAD only
	 * @param inBuffer
	 * @return
	 */
	public boolean unpacketHeadData(byte[] inBuffer) {
		if(inBuffer.length<HEAD_SIZE) {
			LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
			return false;
		}
		// Unlike unpacketData, bufferSize is taken as read with no range check and no payload is
		// copied.
		start = inBuffer[0];
		command = inBuffer[1];
		param = inBuffer[2]&0xff;
		param += inBuffer[3]<<8&0xff00;
		param += inBuffer[4]<<16&0xff0000;
		param += inBuffer[5]<<24&0xff000000;
		bufferSize = inBuffer[6]&0xff;
		bufferSize += inBuffer[7]<<8&0xff00;
		bufferSize += inBuffer[8]<<16&0xff0000;
		bufferSize += inBuffer[9]<<24&0xff000000;

		flag = inBuffer[10];
		checkSum = inBuffer[11];
		end = inBuffer[12];

		return true;
	}

	public boolean isVaildHeadData() {
		// Checks only the start and end markers, not the head checksum.
		if(this.start==(byte)0x70 && this.end==(byte)0xa)
			return true;
		else {
			LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}
	}
}
