package com.quanetia.id3xx.meta;

import com.quanetia.id3xx.util.LogHelper;

public class IDCardReaderRetData {

	byte len1 = 0;		// length, high byte
	byte len2 = 0;		// length, low byte
	byte sw1 = 0;		// status byte 1
	byte sw2 = 0;		// status byte 2
	byte sw3 = 0;		// status byte 3
	byte []data = null; // object data
	byte checksum = 0;	// xor operation of all byte of data
	
	public static final int min_len = 11;
	public static final int min_hid_len = 6;
	
	public IDCardReaderRetData()
	{
	}
	
	public void free()
	{
		sw1 = sw2 = sw3 = len1 = len2 = checksum = 0;
		data = null;
	}
	
	public byte getSw1()
	{
		return sw1;
	}
	
	public byte getSw2()
	{
		return sw2;
	}
	
	public byte getSw3()
	{
		return sw3;
	}
	
	public byte getChecksum()
	{
		return checksum;
	}
	
	/**
	 * XOR of the length, status and data bytes. It must match the byte that follows the data.
	 */
	public byte calcCheckSum()
	{
		byte cs = 0;

		cs ^= len1;
		cs ^= len2;
		cs ^= sw1;
		cs ^= sw2;
		cs ^= sw3;
			
		if ((null != data) && data.length > 0) {
			for(int i= 0; i< data.length; i++) {
				cs ^= data[i];
			}
		}
		return cs;
	}
	
	public int getDataLen()
	{
		int len = 0;
		if( null != data){
			len = data.length;
		}
		return len;
	}
	
	public void getData(byte [] buffer)
	{
		if ((null != data) && (data.length > 0)) {
			System.arraycopy(data, 0, buffer, 0, data.length);
		}
	}
		
	// buffer is whole packet's buffer
	// buffer format=0xAA,0xAA,0xAA,0x96,0x69,len1,len2,sw1,sw2,sw3,data,checksum
	// return total packet length
	public int preGetDataLen(byte [] buffer)
	{
		int nPos = 0;
		int len = 0;
		int nLen1 = 0, nLen2 = 0;
		if (null == buffer || buffer.length < min_len 
				|| buffer[0] != (byte)0xAA 
				|| buffer[1] != (byte)0xAA 
				|| buffer[2] != (byte)0xAA
				|| buffer[3] != (byte)0x96
				|| buffer[4] != (byte)0x69
				) 
		{
			LogHelper.e("invalid buffer1");
			return 0;
		}
		
		// Raw signed bytes; the masks below turn them into an unsigned 16-bit length.
		nLen1 = buffer[5];
		nLen2 = buffer[6];
		
		len += (nLen1<<8) & 0xFF00;
		len += nLen2 & 0xFF;
	
		// The five header bytes plus the two length bytes come before the counted bytes. For
		// example, 0x00,0x04 gives 11, which equals min_len.
		nPos += (7 + len);
		return nPos;
	}
	
	public int preGetHIDDataLen(byte [] buffer)
	{
		int nPos = 0;
		int len = 0;
		int nLen1 = 0, nLen2 = 0;
		if (null == buffer || buffer.length < min_hid_len) 
		{
			LogHelper.e("invalid buffer1");
			return 0;
		}
		
		nLen1 = buffer[0];
		nLen2 = buffer[1];
		
		len += (nLen1<<8) & 0xFF00;
		len += nLen2 & 0xFF;
	
		// Only the two length bytes precede the counted bytes, so 0x00,0x04 gives 6, which equals
		// min_hid_len.
		nPos += (2 + len);
		return nPos;
	}
	
	/**
	 * Returns false on a null, short or mis-headed buffer, on a length past the buffer end, or on
	 * a checksum mismatch.
	 */
	public boolean unPacket(byte [] buffer)   
	{
		int nPos = 0;
		int len = 0;
		if (null == buffer || buffer.length < min_len 
			|| buffer[0] != (byte)0xAA 
			|| buffer[1] != (byte)0xAA 
			|| buffer[2] != (byte)0xAA
			|| buffer[3] != (byte)0x96
			|| buffer[4] != (byte)0x69
			) 
		{
			LogHelper.e("invalid buffer1");
			return false;
		}
		
		len1 = buffer[5];
		len2 = buffer[6];
		
		// Bytes sign-extend when widened, so both halves are masked; len2 = 0x90 would otherwise
		// add -112 instead of 144.
		len += (len1<<8) & 0xFF00;
		len += len2 & 0xFF;
		
		if( len + 7 > buffer.length){
			LogHelper.e("invalid buffer2");
			return false; 
		}
	
		sw1 = buffer[7];
		sw2 = buffer[8];
		sw3 = buffer[9];

		nPos = 7 + 3;
		
		// The length field counts the three status bytes, the data and the checksum, so the data
		// size is len - 4. For len = 4 there is no data and data is null.
		data = null;
		if( len > 4) {
			data = new byte[len - 4];
			System.arraycopy(buffer, nPos, data, 0, len -4);
			nPos += (len - 4);
		}
		
		// The checksum sits at index 6 + len. The length check above guarantees that index exists;
		// for len = 4 it is index 10 of an 11-byte packet.
		checksum = buffer[nPos];		// check sum
		
		// A checksum mismatch returns false without logging, but the status bytes and data are
		// already stored in the fields.
		if( calcCheckSum() != checksum){
			return false;	// check sum failed 
		}
		return true;
	}
	
	// buffer is whole packet's buffer
	// hid buffer format=len1,len2,sw1,sw2,sw3,data,checksum
	public boolean unPacketHID(byte [] buffer)   
	{
		int nPos = 0;
		int len = 0;
		if (null == buffer || buffer.length < min_hid_len) 
		{
			LogHelper.e("invalid buffer1");
			return false;
		}
		
		len1 = buffer[0];
		len2 = buffer[1];
		
		len += (len1<<8) & 0xFF00;
		len += len2 & 0xFF;
		
		// Same layout as unPacket without the five-byte header, so every offset is 5 smaller.
		if( len + 2 > buffer.length){
			LogHelper.e("invalid buffer2");
			return false; 
		}
	
		sw1 = buffer[2];
		sw2 = buffer[3];
		sw3 = buffer[4];
		
		nPos =  5;
		
		data = null;
		if( len > 4) {
			data = new byte[len - 4];
			System.arraycopy(buffer, nPos, data, 0, len -4);
			nPos += (len - 4);
		}
		
		checksum = buffer[nPos];		// check sum
		
		byte check = calcCheckSum();
		if(  check != checksum){
			
			LogHelper.e("Unpack buffer failed, because checksum is incorrect, check-read=" + checksum + ",but check-calc=" + check);
			return false;	// check sum failed 
		}
		return true;
	}
}
