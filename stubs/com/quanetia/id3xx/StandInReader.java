package com.quanetia.id3xx;

import com.quanetia.id3xx.meta.FingerSendData;
import com.quanetia.id3xx.meta.IDCardReaderSendData;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ID3xx card reader, a device that can't be had here. It reads the frames that
 * IDCardReader writes and answers as the device does, from what its caller put on it: the card,
 * the SAM id, the firmware version, the options and the finger on the sensor.
 */
public class StandInReader {
    private final InputStream in;
    private final OutputStream out;
    private volatile byte[][] card;
    private volatile byte[] samId = new byte[16];
    private volatile String firmwareVersion = "";
    private final Map<Integer, Integer> options = new ConcurrentHashMap<>();
    private volatile byte[] template;
    private volatile byte[] finger;
    private Thread thread;

    public StandInReader(InputStream fromLibrary, OutputStream toLibrary) {
        in = fromLibrary;
        out = toLibrary;
    }

    public void start() {
        thread = new Thread(this::run, "StandInReader");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }

    /** Puts a card on the reader; a null photo or fingerprint block is sent with length 0. */
    public void putCard(byte[] text, byte[] wlt, byte[] fingerprints) {
        card = new byte[][] {text, wlt, fingerprints};
    }

    public void removeCard() {
        card = null;
    }

    public void setSamId(byte[] sixteen) {
        samId = sixteen;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public void setOption(int flag, int value) {
        options.put(flag & 0xff, value);
    }

    /** The template of the finger on the sensor; null: no finger. */
    public void putFinger(byte[] template) {
        finger = template;
    }

    private void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int first = readByte();
                if (first == 0x53) {
                    read(21); // voice frame: no answer
                } else if (first == 0x70) {
                    fingerFrame();
                } else if (first == 0xAA && readByte() == 0xAA) {
                    idCardFrame();
                } else if (first == 0xAA) {
                    icFrame();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the library closed its end, or stop() was called
        }
    }

    /**
     * The library never flushes, and a pipe wakes a blocked reader only on flush or after a
     * second, so this waits for the bytes by polling.
     */
    private byte[] read(int length) throws IOException, InterruptedException {
        byte[] bytes = new byte[length];
        for (int pos = 0; pos < length; ) {
            if (in.available() == 0) {
                Thread.sleep(1);
                continue;
            }
            int count = in.read(bytes, pos, length - pos);
            if (count < 0) {
                throw new EOFException();
            }
            pos += count;
        }
        return bytes;
    }

    private int readByte() throws IOException, InterruptedException {
        return read(1)[0] & 0xff;
    }

    /** Writes in pieces, as a serial link does, so that a small pipe is drained as it fills. */
    private void write(byte[] bytes) throws IOException, InterruptedException {
        for (int pos = 0; pos < bytes.length; pos += 512) {
            out.write(bytes, pos, Math.min(512, bytes.length - pos));
            out.flush();
            Thread.sleep(2);
        }
    }

    /** AA AA AA 96 69 len1 len2 cmd para [data] checksum; the first two bytes are read. */
    private void idCardFrame() throws IOException, InterruptedException {
        byte[] head = read(5);
        byte[] body = read((head[3] & 0xff) << 8 | head[4] & 0xff);
        if (body.length == 2) {
            return; // wake or sleep: no answer
        }
        int command = (body[0] & 0xff) << 8 | body[1] & 0xff;
        byte[][] card = this.card;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (command == 0x12FF) {
            reply.write(0x90);
            reply.write(samId);
        } else if (command == 0x2001) {
            reply.write(card != null ? 0x9F : 0x80);
        } else if (command == 0x2002) {
            reply.write(card != null ? 0x90 : 0x81);
        } else if (command == 0x3001 || command == 0x3010) {
            if (card == null) {
                reply.write(0x41);
            } else {
                reply.write(0x90);
                int blocks = command == 0x3010 ? 3 : 2;
                for (int i = 0; i < blocks; i++) {
                    int length = card[i] == null ? 0 : card[i].length;
                    reply.write(length >> 8);
                    reply.write(length);
                }
                for (int i = 0; i < blocks; i++) {
                    reply.write(card[i] == null ? new byte[0] : card[i]);
                }
            }
        } else {
            return;
        }
        // The answer has the request's layout: sw1 and sw2 where cmd and para stand, then sw3
        // and the data.
        IDCardReaderSendData answer = new IDCardReaderSendData();
        answer.setData(reply.toByteArray());
        byte[] frame = new byte[answer.getPacketLen()];
        answer.packet(frame);
        write(frame);
    }

    /** AA 00 len cmd [data] bcc BB; the first byte is read and the station byte too. */
    private void icFrame() throws IOException, InterruptedException {
        int length = readByte();
        byte[] body = read(length + 2);
        if (body[0] != (byte) 0x86) {
            return;
        }
        byte[] version = firmwareVersion.getBytes();
        byte[] frame = new byte[version.length + 7];
        frame[0] = (byte) 0xAA;
        frame[2] = (byte) (version.length + 2); // status, version and its trailing 00
        System.arraycopy(version, 0, frame, 4, version.length);
        for (int i = 1; i < frame.length - 2; i++) {
            frame[frame.length - 2] ^= frame[i];
        }
        frame[frame.length - 1] = (byte) 0xBB;
        write(frame);
    }

    /** 70 cmd param(4) size(4) flag checksum 0A [data checksum(4)]; the first byte is read. */
    private void fingerFrame() throws IOException, InterruptedException {
        byte[] frame = new byte[FingerSendData.HEAD_SIZE];
        frame[0] = 0x70;
        System.arraycopy(read(frame.length - 1), 0, frame, 1, frame.length - 1);
        FingerSendData request = new FingerSendData(new byte[4096]);
        request.unpacketHeadData(frame);
        if (request.getBufferSize() > 0) {
            byte[] data = read(request.getBufferSize() + 4);
            frame = Arrays.copyOf(frame, frame.length + data.length);
            System.arraycopy(data, 0, frame, FingerSendData.HEAD_SIZE, data.length);
        }
        request.unpacketData(frame);

        FingerSendData answer = new FingerSendData(new byte[4096]);
        answer.setCommand(request.getCommand());
        answer.setFlag((byte) 0x61);
        byte[] finger = this.finger;
        switch (request.getCommand()) {
            case 0x13:
                answer.setParam(options.getOrDefault(request.getFlag() & 0xff, 0));
                break;
            case 0x11:
                options.put(request.getFlag() & 0xff, request.getParam());
                break;
            case (byte) 0x93:
                byte[] uploaded = new byte[request.getBufferSize()];
                request.getBuffer(uploaded);
                template = uploaded;
                break;
            case (byte) 0x90:
                if (template == null || finger == null) {
                    answer.setFlag((byte) 0x63);
                } else if (!Arrays.equals(finger, template)) {
                    answer.setFlag((byte) 0x82);
                }
                break;
            case (byte) 0xFC:
                if (finger == null) {
                    answer.setFlag((byte) 0x69);
                } else {
                    answer.setBuffer(finger, finger.length);
                }
                break;
            default:
                return;
        }
        byte[] reply = new byte[answer.getPacketLength()];
        answer.packetData(reply);
        write(reply);
    }
}
