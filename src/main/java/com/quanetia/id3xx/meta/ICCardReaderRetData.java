/*
 * Parses a reader reply frame into fields: header 0xaa, station id, length, status, optional
 * payload, check byte and trailer 0xbb. UnPacket first asks PreGetLen for the expected frame size,
 * then copies each field in order so the getters can read them.
 */
package com.quanetia.id3xx.meta;

public class ICCardReaderRetData {

    private byte stx = (byte) 0xaa;//数据包头，固定位0xaa

    private byte stationid = 0x00;//地址位固定0

    private int len = 0x00;//数据包长度，按实际算

    private byte status = 0x00;//返回值

    private byte[] data = null;//数据

    private byte bcc = 0x00;//校验位，按实际算

    private byte etx = (byte) 0xbb;//数据包尾，固定为0xbb

    public static final int MIN_PACKET_LEN = 6;

    public void free() {
        // Clears the parsed fields; header, station id and trailer keep their last values.
        len = status = bcc = 0;
        data = null;
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLen() {
        return data == null ? 0 : data.length;
    }

    public int PreGetLen(byte[] bytes) {
        int iSize = 0;
        if (bytes != null && bytes.length >= MIN_PACKET_LEN && (byte) 0xaa == bytes[0]) {
            // The length byte counts status plus payload, so adding the five framing bytes gives
            // the total; a length of 3 makes an 8-byte frame.
            iSize = (bytes[2] & 0xFF) + 5;
        }
        return iSize;
    }


    public boolean UnPacket(byte[] bytes) {
        if (bytes == null || bytes.length < MIN_PACKET_LEN) {
            return false;
        }

        int nTotalLen = PreGetLen(bytes);
        // Bytes after the computed frame end are ignored; only that last frame byte must be 0xbb.
        if (nTotalLen == 0 || nTotalLen > bytes.length || bytes[nTotalLen - 1] != (byte) 0xbb) {
            return false;
        }

        int nPos = 0;
        this.stx = bytes[nPos++];
        this.stationid = bytes[nPos++];
        this.len = bytes[nPos++] & 0xFF;
        this.status = bytes[nPos++];
        this.data = null;
        // A length of 1 means status only, so data stays null.
        if (this.len > 1) {
            this.data = new byte[this.len - 1];
            System.arraycopy(bytes, nPos, this.data, 0, this.len - 1);
            nPos += this.len - 1;
        }

        this.bcc = bytes[nPos++];
        this.etx = bytes[nPos++];

        return true;
    }

}
