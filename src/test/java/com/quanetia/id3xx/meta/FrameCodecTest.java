/*
 * Encodes and decodes each frame class byte by byte: IDCardReaderSendData and IDCardReaderRetData
 * with their AA AA AA 96 69 preamble and HID forms, FingerSendData with its header and data sums,
 * and the IC request and reply. Each test packs or unpacks a known frame and compares bytes and
 * fields. It then alters single bytes to check that bad lengths, checksums and too-small buffers
 * are rejected.
 */
package com.quanetia.id3xx.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lengths, checksums and rejects of the frame classes. */
@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {
    private static final byte AA = (byte) 0xAA;

    /**
     * XOR from the inclusive start to the exclusive end; the ID card frames take it from the
     * length bytes up to the checksum.
     */
    private static byte xor(byte[] bytes, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= bytes[i];
        }
        return x;
    }

    @Test
    public void idCardRequestsArePackedWithLengthAndChecksum() {
        IDCardReaderSendData request = new IDCardReaderSendData();
        request.setCmd((byte) 0x30);
        request.setPara((byte) 0x10);
        request.setData(new byte[] {1, 2});
        // 12 = 5 preamble bytes, 2 length bytes and the 5 that the length counts: cmd, para, two
        // data bytes and the checksum.
        assertEquals(12, request.getPacketLen());
        byte[] frame = new byte[12];
        assertTrue(request.packet(frame));
        byte[] expected = {AA, AA, AA, (byte) 0x96, 0x69, 0, 5, 0x30, 0x10, 1, 2, 0};
        // 0 ^ 5 ^ 0x30 ^ 0x10 ^ 1 ^ 2 gives 0x26.
        expected[11] = xor(expected, 5, 11);
        assertArrayEquals(expected, frame);
        assertTrue(request.packet(frame)); // a second packet does not fold in the old checksum
        assertArrayEquals(expected, frame);
        // A buffer one byte short of 12 is refused.
        assertFalse(request.packet(new byte[11]));

        // The HID form drops the 5-byte preamble and keeps the other bytes as they are.
        assertEquals(7, request.getHIDPacketLen());
        byte[] hid = new byte[7];
        assertTrue(request.packetHID(hid));
        assertArrayEquals(Arrays.copyOfRange(expected, 5, 12), hid);
        assertFalse(request.packetHID(new byte[6]));
    }

    @Test
    public void idCardRepliesAreCheckedAndUnpacked() {
        // Length 6 counts three status bytes (0, 0, 0x90), two data bytes and the checksum, so the
        // frame is 7 + 6 = 13 bytes.
        byte[] frame = {AA, AA, AA, (byte) 0x96, 0x69, 0, 6, 0, 0, (byte) 0x90, (byte) 0xAB, 0x0D, 0};
        frame[12] = xor(frame, 5, 12);
        IDCardReaderRetData reply = new IDCardReaderRetData();
        assertEquals(13, reply.preGetDataLen(frame));
        assertTrue(reply.unPacket(frame));
        assertEquals((byte) 0x90, reply.getSw3());
        byte[] data = new byte[reply.getDataLen()];
        reply.getData(data);
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x0D}, data);
        byte[] statusOnly = {AA, AA, AA, (byte) 0x96, 0x69, 0, 4, 0, 0, (byte) 0x9F, 0};
        statusOnly[10] = xor(statusOnly, 5, 10);
        assertTrue(reply.unPacket(statusOnly)); // the earlier reply's data is not kept
        assertEquals(0, reply.getDataLen());

        byte[] hid = Arrays.copyOfRange(frame, 5, 13);
        // Without the preamble the same reply is 2 + 6 = 8 bytes.
        assertEquals(8, reply.preGetHIDDataLen(hid));
        assertTrue(reply.unPacketHID(hid));
        assertTrue(reply.unPacketHID(Arrays.copyOfRange(statusOnly, 5, 11)));
        assertEquals(0, reply.getDataLen());
        // Flipping a bit of the HID checksum makes the unpack fail.
        hid[7] ^= 1;
        assertFalse(reply.unPacketHID(hid));

        // The same holds for the full frame's checksum.
        frame[12] ^= 1;
        assertFalse(reply.unPacket(frame));
        frame[6] = 7; // one byte past the end
        assertFalse(reply.unPacket(frame));
        frame[6] = (byte) 0x90; // the low length byte counts unsigned
        assertEquals(7 + 0x90, reply.preGetDataLen(frame));
        // 0x68 in place of 0x69 breaks the preamble, so no length is found and unpacking fails.
        frame[4] = 0x68;
        assertEquals(0, reply.preGetDataLen(frame));
        assertFalse(reply.unPacket(frame));
    }

    @Test
    public void fingerFramesCarryHeaderAndDataChecksums() {
        FingerSendData request = new FingerSendData(new byte[16]);
        request.setCommand((byte) 0x93);
        request.setParam(0x01020304);
        request.setBuffer(new byte[] {(byte) 0xFF, 2, 3}, 3);
        // 20 = 11 head bytes, a head sum, an end byte, 3 data bytes and a 4-byte data sum; the
        // size field, 7, is the data plus its sum.
        assertEquals(20, request.getPacketLength());
        // A buffer too small for the frame gets 0 instead of a length.
        assertEquals(0, request.packetData(new byte[19]));
        byte[] frame = new byte[20];
        assertEquals(20, request.packetData(frame));
        // The param is written little-endian, 04 03 02 01, and so is the size.
        assertArrayEquals(new byte[] {0x70, (byte) 0x93, 4, 3, 2, 1, 7, 0, 0, 0, 0},
                Arrays.copyOf(frame, 11));
        // header sum 0x70 - 0x6D + 4 + 3 + 2 + 1 + 7 = 20 (signed command), end, data, data sum 260
        assertArrayEquals(new byte[] {20, 0x0A, (byte) 0xFF, 2, 3, 4, 1, 0, 0},
                Arrays.copyOfRange(frame, 11, 20));

        FingerSendData reply = new FingerSendData(new byte[16]);
        // The frame packed above is read into a second object, which recovers the param and the
        // data.
        assertTrue(reply.unpacketData(frame));
        assertTrue(reply.isDataValid());
        assertEquals(0x01020304, reply.getParam());
        byte[] data = new byte[3];
        assertEquals(3, reply.getBuffer(data));
        assertArrayEquals(new byte[] {(byte) 0xFF, 2, 3}, data);
        // A 2-byte buffer cannot take the 3 data bytes, so 0 is returned.
        assertEquals(0, reply.getBuffer(new byte[2]));

        // Changing a data byte breaks the data sum.
        frame[14] = 4;
        reply.unpacketData(frame);
        assertFalse(reply.isDataValid());
        frame[14] = 3;
        // Changing a param byte breaks the header sum.
        frame[3] = 9;
        reply.unpacketData(frame);
        assertFalse(reply.isDataValid());
        frame[6] = 2; // a data size of 1 to 3 cannot hold the data checksum
        assertFalse(reply.unpacketData(frame));
        // The end byte is changed on top of the earlier edits, and the head check fails.
        frame[12] = 0x0B;
        reply.unpacketHeadData(frame);
        assertFalse(reply.isVaildHeadData());
    }

    @Test
    public void icFramesAreFramedByLength() {
        ICCardReaderSendData request = new ICCardReaderSendData();
        request.setCmd((byte) 0x86);
        byte[] frame = new byte[request.getPacketLen()];
        assertTrue(request.Packet(frame));
        // The bcc 0x87 is 0 ^ 1 ^ 0x86.
        assertArrayEquals(new byte[] {AA, 0, 1, (byte) 0x86, (byte) 0x87, (byte) 0xBB}, frame);
        assertFalse(request.Packet(new byte[5]));

        // len 3 covers status 0 and data 41 00; bcc 0x42 = 3 ^ 0x41; BB at index 7 ends the 8-byte
        // packet, and the last byte is left over.
        byte[] reply = {AA, 0, 3, 0, 0x41, 0, 0x42, (byte) 0xBB, 0};
        ICCardReaderRetData ret = new ICCardReaderRetData();
        assertEquals(8, ret.PreGetLen(reply));
        assertTrue(ret.UnPacket(reply));
        assertEquals(0, ret.getStatus());
        assertEquals(2, ret.getDataLen());
        assertArrayEquals(new byte[] {0x41, 0}, ret.getData());
        reply[2] = 4; // the tail is not where the length says
        assertFalse(ret.UnPacket(reply));
        // Without AA at the start PreGetLen finds no header.
        reply[0] = 0;
        assertEquals(0, ret.PreGetLen(reply));
    }
}
