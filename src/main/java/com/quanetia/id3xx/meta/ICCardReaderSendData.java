package com.quanetia.id3xx.meta;

/**
 * Request side of the IC frame that ICCardReaderRetData reads: stx, station, len, cmd, bcc, etx.
 * len counts the command plus its data; this request carries no data, so len is 1.
 */
public class ICCardReaderSendData {

    private byte stx = (byte) 0xaa;//数据包头，固定位0xaa

    private byte stationid = 0x00;//地址位固定0

    private byte cmd = 0x00;//命令

    private byte etx = (byte) 0xbb;//数据包尾，固定为0xbb

    public void free() {
        cmd = 0;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public int getPacketLen() {
        return 6;
    }

    /**
     * bcc is the XOR of station, len and cmd. Returns false when buffer cannot hold the packet.
     */
    public boolean Packet(byte[] buffer) {
        if (buffer == null || buffer.length < getPacketLen()) {
            return false;
        }
        byte len = 1;
        buffer[0] = stx;
        buffer[1] = stationid;
        buffer[2] = len;
        buffer[3] = cmd;
        buffer[4] = (byte) (stationid ^ len ^ cmd);
        buffer[5] = etx;
        return true;
    }

}
