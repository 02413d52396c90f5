package com.quanetia.id3xx.meta;

import com.quanetia.id3xx.util.LogHelper;

public class IDCardReaderSendData {

	byte len1 = 0;		// length, high byte
	byte len2 = 0;		// length, low byte
	byte cmd = 0;		// which command
	byte para = 0;  	// parameter of command
	byte []data = null; // request data
	byte checksum = 0;	// xor operation of all byte of data
	
	public IDCardReaderSendData()
	{
		
	}
	
	public void free()
	{
		cmd = para = len1 = len2 = checksum = 0;
		data = null;
	}
	
	public void setCmd(byte btCmd)
	{
		cmd = btCmd;
	}
	
	public void setPara(byte btPara)
	{
		para = btPara;
	}
	
	public void setData(byte [] btData)
	{
		// Null or empty input leaves any earlier data in place; free clears it.
		if( ( btData != null) && (btData.length)> 0 ){
			data = new byte[btData.length];
			System.arraycopy(btData, 0, data, 0, btData.length);
		}
	}
	
	public int getPacketLen()
	{
		int len = 0;
		
		if( ( data != null) && (data.length)> 0 ){
			len += data.length;
		}
		// For 2 data bytes: 5 header + 2 length + cmd + para + data + checksum = 12.
		len += 10; // for head, length, cmd, para, checksum
		LogHelper.d("IDCardReader SendData getPacketLen length =" + len);
		return len;
	}
	
	public int getHIDPacketLen()
	{
		int len = 0;
		
		if( ( data != null) && (data.length)> 0 ){
			len += data.length;
		}
		// For 2 data bytes: 2 length + cmd + para + data + checksum = 7.
		len += 5; // for length, cmd, para, checksum
		LogHelper.d("IDCardReader SendData getPacketLen length =" + len);
		return len;
	}
	
	// before any operation, you need gurantees: user has set metadata
	// before you call this function, you need user getPacketLen, if < call len, invalid
	public boolean packet(byte [] buffer)    
	{
		// The length field counts cmd, para and the checksum (3 bytes) plus the data, but not the
		// header or the length bytes.
		int len = 3;
		int nPos = 0;
		
		// Reset so that repeated packet calls do not fold in the previous checksum.
		checksum = 0;	
		
		if( ( data != null) && (data.length)> 0 ){
			len += data.length;
		}
		len1 = (byte) ((len & 0xFF00) >> 8); 
		len2 = (byte) (len & 0x00FF);		
		
		checksum ^= len1;
		checksum ^= len2;
		checksum ^= cmd;
		checksum ^= para;
		
		if( ( data != null) && (data.length)> 0 ) {
			for(int i= 0; i< data.length; i++) {
				checksum ^= data[i];
			}
		}
		
		// Total size is 7 + len, which equals getPacketLen. The checksum is computed before this
		// check, so the fields change even when false is returned.
		if (buffer == null || buffer.length < len + 7)   // buffer length not enough
		{
			LogHelper.e("IDCardReaderSendData unPacket fail, buffer length not enough, length=" + (len+7));
			return false;
		}
		
		buffer[0] = (byte)0xAA;
		buffer[1] = (byte)0xAA;
		buffer[2] = (byte)0xAA;
		buffer[3] = (byte)0x96;
		buffer[4] = (byte)0x69;
		buffer[5] = len1;
		buffer[6] = len2;
		buffer[7] = cmd;
		buffer[8] = para;
		
		nPos = 9;
		
		if( ( data != null) && (data.length)> 0 )
		{
			System.arraycopy(data, 0, buffer, nPos, data.length);
			nPos += data.length;
		}

		// The checksum goes right after the data, at index 6 + len.
		buffer[nPos] = checksum;
		
		return true;
	}
	
	// before any operation, you need gurantees: user has set metadata
	// before you call this function, you need user getHIDPacketLen, if < call len, invalid
	public boolean packetHID(byte [] buffer)    
	{
		int len = 3;
		int nPos = 0;
		
		checksum = 0;	
		
		if( ( data != null) && (data.length)> 0 ){
			len += data.length;
		}
		len1 = (byte) ((len & 0xFF00) >> 8); 
		len2 = (byte) (len & 0x00FF);		
		
		checksum ^= len1;
		checksum ^= len2;
		checksum ^= cmd;
		checksum ^= para;
		
		if( ( data != null) && (data.length)> 0 ) {
			for(int i= 0; i< data.length; i++) {
				checksum ^= data[i];
			}
		}
		
		// Total size is 2 + len, which equals getHIDPacketLen.
		if (buffer == null || buffer.length < len + 2)   // buffer length not enough
		{
			LogHelper.e("IDCardReaderSendData unPacket fail, buffer length not enough, length=" + (len+2));
			return false;
		}
		
		buffer[0] = len1;
		buffer[1] = len2;
		buffer[2] = cmd;
		buffer[3] = para;
		
		nPos = 4;
		
		if( ( data != null) && (data.length)> 0 )
		{
			System.arraycopy(data, 0, buffer, nPos, data.length);
			nPos += data.length;
		}

		buffer[nPos] = checksum;
		
		return true;
	}
}
