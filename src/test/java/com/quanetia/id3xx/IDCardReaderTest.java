/*
 * Drives IDCardReader end to end against a StandInReader that answers the library's frames, either
 * over two piped streams handed to init or over the Robolectric RFCOMM socket that openDevice
 * opens for the address given to setDevice. Each test connects, loads the device with a card,
 * finger or option through putCard, putFinger or setOption, then checks the JSON from readCard and
 * readCardEx, the step calls, option values and raw frames. Options are set before the reader
 * connects, because connecting is when they are read, and the @After hook stops the last device
 * created.
 */
package com.quanetia.id3xx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.quanetia.id3xx.meta.IDCardInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of IDCardReader, as an app calls them, with the stand-in reader answering. */
@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Raw SAM id bytes the device reports; readCard shows them as the samid "05015130007".
     */
    private static final byte[] SAM_ID = {5, 0, 1, 0, 1, 2, 0, 0, 7, 0, 0, 0, 9, 0, 0, 0};

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh reader; tests that
     * need a second one create it.
     */
    private final IDCardReader reader = new IDCardReader();
    private StandInReader device;
    private PipedInputStream libraryIn;
    private PipedOutputStream libraryOut;

    /** A stand-in on a pair of pipes, for init(in, out); the caller starts it. */
    private StandInReader onStreams() throws IOException {
        // Bytes the reader writes into libraryOut arrive here for the device to read; the pipe
        // holds 8192 bytes before a writer blocks.
        PipedInputStream fromLibrary = new PipedInputStream(8192);
        libraryOut = new PipedOutputStream(fromLibrary);
        // The device writes its replies into the pipe feeding libraryIn, which is what the reader
        // reads.
        libraryIn = new PipedInputStream(8192);
        device = new StandInReader(fromLibrary, new PipedOutputStream(libraryIn));
        device.setSamId(SAM_ID);
        return device;
    }

    /** A stand-in on the RFCOMM socket that openDevice takes; the caller starts it. */
    private StandInReader onBluetooth() throws IOException {
        // The test relies on openDevice getting this same socket for MAC and the RFCOMM uuid, so
        // the device is attached before the reader connects.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        // The sink receives what the reader writes to the socket and the feeder supplies what it
        // reads, so these are the device's input and output.
        device = new StandInReader(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder());
        device.setSamId(SAM_ID);
        // Without an address openDevice returns ERROR_NULL_MAC, as a later test shows.
        reader.setDevice(MAC);
        return device;
    }

    /**
     * Pipes and a running device come first, so the device can answer the option reads that init
     * makes.
     */
    private void connect() throws IOException {
        onStreams().start();
        reader.init(libraryIn, libraryOut);
    }

    @After
    public void stopDevice() {
        if (device != null) {
            device.stop();
        }
    }

    /**
     * getSysOption fills a one-element array instead of returning the value; an option never set
     * reads 0.
     */
    private static int option(IDCardReader reader, int flag) {
        int[] value = new int[1];
        reader.getSysOption((byte) flag, value);
        return value[0];
    }

    @Test
    public void openDeviceConnectsOverBluetoothAndSetsTheAlgorithmOptions() throws Exception {
        onBluetooth().setOption(0xAA, 0x3F);
        device.start();
        assertEquals(IDCardReader.ERROR_SUCC, reader.openDevice());
        // With 0x3F at option 0xAA, connecting sets option 0x82 to 0x30 and option 0x50 to the
        // character '2'.
        assertEquals(0x30, option(reader, 0x82));
        assertEquals('2', option(reader, 0x50));

        // After closeDevice the streams are gone, so readCard reports ERROR_CONNECT_FAIL instead
        // of reading.
        reader.closeDevice();
        assertEquals(IDCardReader.ERROR_CONNECT_FAIL, new JSONObject(reader.readCard()).getInt("ret"));
    }

    @Test
    public void openDeviceWithoutAnAddressGivesNullMac() {
        // A null address and an empty one both fail before any socket is made.
        assertEquals(IDCardReader.ERROR_NULL_MAC, reader.openDevice());
        reader.setDevice("");
        assertEquals(IDCardReader.ERROR_NULL_MAC, reader.openDevice());
    }

    @Test
    public void initOverStreamsSetsTheAlgorithmOptionsOnlyForKnownVersions() throws Exception {
        // 0x0F at option 0xAA gives the same 0x30 as 0x3F does.
        onStreams().setOption(0xAA, 0x0F);
        device.start();
        reader.init(libraryIn, libraryOut);
        assertEquals(0x30, option(reader, 0x82));

        // A second reader on a device with no 0xAA option leaves 0x82 at 0.
        IDCardReader other = new IDCardReader();
        onStreams().start();
        other.init(libraryIn, libraryOut);
        assertEquals(0, option(other, 0x82));
    }

    @Test
    public void readCardGivesTheIdCardAsJsonWithAJpegPhoto() throws Exception {
        connect();
        // Text, photo and fingerprint blocks; the photo comes back in the JSON as Base64 JPEG.
        device.putCard(Cards.idCard(), Cards.photo(1), Cards.photo(2));
        JSONObject result = new JSONObject(reader.readCard());
        assertEquals(IDCardReader.ERROR_SUCC, result.getInt("ret"));
        assertEquals("05015130007", result.getString("samid"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(1, data.getInt("cardType"));
        assertEquals("张三", data.getString("name"));
        // Sex code "1" and nation code "01" in the card text map to these names, and the 8-digit
        // birth date and 16-digit validity are reformatted.
        assertEquals("男", data.getString("sex"));
        assertEquals("汉", data.getString("nation"));
        assertEquals("1990年01月02日", data.getString("born"));
        assertEquals("北京市东城区景山前街4号", data.getString("address"));
        assertEquals("110101199001021234", data.getString("licenseid"));
        assertEquals("北京市公安局东城分局", data.getString("issueat"));
        assertEquals("2020.01.01-2040.01.01", data.getString("vailddate"));
        byte[] jpeg = Base64.decode(data.getString("photo"), Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker, so the photo was encoded as JPEG rather than
        // passed on raw.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void readCardMapsPermitsAndResidenceCards() throws Exception {
        connect();
        // With no photo block the photo field is an empty string rather than absent.
        device.putCard(Cards.gatCard(), null, null);
        JSONObject permit = new JSONObject(reader.readCard()).getJSONObject("data");
        assertEquals(3, permit.getInt("cardType"));
        // Permits have no nation; the JSON carries an empty string where IDCardInfo holds null.
        assertEquals("", permit.getString("nation"));
        assertEquals("H12345678", permit.getString("passnum"));
        // The card holds "03"; it is turned into a number, so the leading zero is dropped.
        assertEquals("3", permit.getString("visatimes"));
        assertEquals("2021.05.01-长期", permit.getString("vailddate"));
        assertEquals("", permit.getString("photo"));

        device.putCard(Cards.prpCard(), Cards.photo(3), null);
        JSONObject residence = new JSONObject(reader.readCard()).getJSONObject("data");
        assertEquals(2, residence.getInt("cardType"));
        assertEquals("史密斯", residence.getString("name"));
        assertEquals("SMITH JOHN", residence.getString("enname"));
        assertEquals("USA", residence.getString("country"));
        assertEquals("USA110090010101", residence.getString("licenseid"));
        // Residence cards have no address, so it comes out empty.
        assertEquals("", residence.getString("address"));
        assertFalse(residence.getString("photo").isEmpty());
    }

    @Test
    public void readCardReportsMissingStreamsAndMissingCards() throws Exception {
        // Before init or openDevice there are no streams: ret is ERROR_CONNECT_FAIL and data is an
        // empty object.
        JSONObject unconnected = new JSONObject(reader.readCard());
        assertEquals(IDCardReader.ERROR_CONNECT_FAIL, unconnected.getInt("ret"));
        assertEquals(0, unconnected.getJSONObject("data").length());

        connect();
        JSONObject noCard = new JSONObject(reader.readCard());
        // With no card loaded the read fails but samid is still filled, so the SAM id is read
        // before the card search.
        assertEquals(IDCardReader.ERROR_READ, noCard.getInt("ret"));
        assertEquals("05015130007", noCard.getString("samid"));
    }

    @Test
    public void readCardExConnectsReadsAndCloses() throws Exception {
        // readCardEx opens the socket itself, so only the address and a loaded card are needed.
        onBluetooth().putCard(Cards.prpCard(), Cards.photo(3), null);
        device.start();
        JSONObject result = new JSONObject(reader.readCardEx());
        assertEquals(IDCardReader.ERROR_SUCC, result.getInt("ret"));
        assertEquals(2, result.getJSONObject("data").getInt("cardType"));
        assertEquals("史密斯", result.getJSONObject("data").getString("name"));
        // readCardEx closes the connection when done, so a plain readCard afterwards cannot
        // connect.
        assertEquals(IDCardReader.ERROR_CONNECT_FAIL, new JSONObject(reader.readCard()).getInt("ret"));
    }

    @Test
    public void readCardExPutsAFailedConnectInRet() throws Exception {
        // No address was set, so the connect error goes into ret and samid stays empty.
        JSONObject result = new JSONObject(reader.readCardEx());
        assertEquals(IDCardReader.ERROR_NULL_MAC, result.getInt("ret"));
        assertEquals("", result.getString("samid"));
    }

    @Test
    public void cardStepsRunOneByOne() throws Exception {
        connect();
        // With no card every step fails, and sdtReadCardExt returns 0 in place of a card type.
        assertFalse(reader.sdtFindCard());
        assertFalse(reader.sdtSelectCard());
        assertEquals(0, reader.sdtReadCardExt(1));

        byte[] fingerprints = Cards.photo(5);
        device.putCard(Cards.idCard(), Cards.photo(1), fingerprints);
        assertEquals("05015130007", reader.sdtSAMID());
        assertTrue(reader.sdtFindCard());
        assertTrue(reader.sdtSelectCard());
        // sdtReadCard fills the caller's object and keeps it as the last card; this basic read
        // leaves the fingerprint length at 0.
        IDCardInfo info = new IDCardInfo();
        assertTrue(reader.sdtReadCard(0, info));
        assertSame(info, reader.getLastIDCardInfo());
        assertEquals("张三", info.getName());
        assertEquals(0, info.getFplength());

        // The extended read with mode 1 returns the card type, 1, and brings the fingerprint
        // block; mode 2 returns 0 here.
        assertEquals(1, reader.sdtReadCardExt(1));
        assertArrayEquals(fingerprints, reader.getLastIDCardInfo().getFpdata());
        assertEquals(0, reader.sdtReadCardExt(2));

        device.putCard(Cards.prpCard(), null, null);
        // A residence card makes sdtReadCard return false, yet its fields land in
        // getLastPRPIDCardInfo, and sdtReadCardExt(0) returns its type, 2.
        assertFalse(reader.sdtReadCard(0, new IDCardInfo()));
        assertEquals("SMITH JOHN", reader.getLastPRPIDCardInfo().getEnName());
        assertEquals(2, reader.sdtReadCardExt(0));
    }

    @Test
    public void powerAndVoiceFramesAreWrittenAsTheyAre() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // An empty input and a byte sink suffice for frames that need no reply; reset drops
        // whatever init wrote.
        reader.init(new ByteArrayInputStream(new byte[0]), written);
        written.reset();

        reader.sleep();
        reader.wakeup();
        // Each frame is the preamble AA AA AA 96 69, length 0 2, one byte (0 for sleep, 1 for
        // wake) and the XOR of the length and that byte: 0^2^0 = 2, 0^2^1 = 3.
        byte[] sleep = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 2, 0, 2};
        byte[] wake = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 2, 1, 3};
        byte[] both = Arrays.copyOf(sleep, 18);
        System.arraycopy(wake, 0, both, 9, 9);
        assertArrayEquals(both, written.toByteArray());

        written.reset();
        // The voice frame is 22 bytes with its own 53 53 F8 07 head; the byte 3 sits right after
        // the head and again at the end.
        assertTrue(reader.playVoice(IDCardReader.VOICE_CHECK_SUC));
        byte[] voice = written.toByteArray();
        assertEquals(22, voice.length);
        assertArrayEquals(new byte[] {0x53, 0x53, (byte) 0xF8, 0x07, 3}, Arrays.copyOf(voice, 5));
        assertEquals(3, voice[21]);

        written.reset();
        // An unknown voice number is refused before anything is written.
        assertFalse(reader.playVoice(7));
        assertEquals(0, written.size());
    }

    @Test
    public void optionsAreSetAndRead() throws Exception {
        connect();
        // Unset options read 0; setSysOption and setSysOption_impl both change what getSysOption
        // returns.
        assertEquals(0, option(reader, 0x62));
        reader.setSysOption((byte) 0x62, 5);
        assertEquals(5, option(reader, 0x62));
        reader.setSysOption_impl((byte) 0x62, 9);
        assertEquals(9, option(reader, 0x62));
    }

    @Test
    public void firmwareVersionComesOverTheIcFrame() throws Exception {
        connect();
        device.setFirmwareVersion("ID3XX V2.0.1");
        assertEquals("ID3XX V2.0.1", reader.getFirmwareVersion());
        // The version is 133 characters, so any single length byte carrying it exceeds 127 and has
        // to be read unsigned.
        String longVersion = "ID3XX V2.0.1 " + "0123456789".repeat(12); // length byte above 127
        device.setFirmwareVersion(longVersion);
        assertEquals(longVersion, reader.getFirmwareVersion());
    }

    @Test
    public void verifyFingerComparesTheFingerWithTheUploadedTemplate() throws Exception {
        connect();
        byte[] template = Cards.photo(7);
        // uploadFinger stores the template on the device; verifyFinger then compares the finger on
        // the sensor with it.
        assertTrue(reader.uploadFinger(template));
        device.putFinger(template);
        assertEquals(IDCardReader.VERIFY_SUCCESS, reader.verifyFinger());
        device.putFinger(Cards.photo(9));
        assertEquals(IDCardReader.VERIFY_NO_MATCH, reader.verifyFinger());
        // No finger on the sensor gives VERIFY_FAIL rather than VERIFY_NO_MATCH.
        device.putFinger(null);
        assertEquals(IDCardReader.VERIFY_FAIL, reader.verifyFinger());

        // A feature of 512 to 1023 bytes uploads its first 512.
        assertTrue(reader.uploadFinger(Arrays.copyOf(template, 700)));
        // The sensor finger equals the 512 bytes that were kept, so it matches.
        device.putFinger(Arrays.copyOf(template, 512));
        assertEquals(IDCardReader.VERIFY_SUCCESS, reader.verifyFinger());
    }

    @Test
    public void acquireTemplateReadsTheFingerOnTheSensor() throws Exception {
        connect();
        byte[] buffer = new byte[2048];
        // With nothing on the sensor acquireTemplate returns 0.
        assertEquals(0, reader.acquireTemplate(buffer));

        byte[] template = Cards.photo(11);
        device.putFinger(template);
        // The return value is the template length, 1024 here, and the template fills the start of
        // the buffer.
        assertEquals(template.length, reader.acquireTemplate(buffer));
        assertArrayEquals(template, Arrays.copyOf(buffer, template.length));
    }

    @Test
    public void helpersFormatHexAndEmptyPhotos() {
        // Only the first n bytes are formatted, as uppercase two-digit hex; a null array gives an
        // empty string, and so does a null bitmap.
        assertEquals("0AFF", IDCardReader.bytesToHexString(new byte[] {0x0A, (byte) 0xFF, 1}, 2));
        assertEquals("", IDCardReader.bytesToHexString(null, 2));
        assertEquals("", IDCardReader.bitmapToBase64(null));
    }
}
