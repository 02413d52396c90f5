/*
 * Checks IDCardInfo and IDPRPCardInfo against replies built the way the reader sends them: a
 * big-endian 2-byte length per block, then the card text, photo and, in the extended form,
 * fingerprint blocks. Helpers build the text with Cards and parse it with unPacket or unPacketExt,
 * and the tests compare every field, the nation table, permit fields, short-buffer handling and
 * the type letter read by CheckType.
 */
package com.quanetia.id3xx.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanetia.id3xx.Cards;

import java.util.Arrays;

import org.junit.Test;

/** Field offsets, validity and nation codes of the card text, and the card type checks. */
public class CardInfoTest {

    /** The read reply's data: big-endian 2-byte lengths, then the blocks. */
    private static byte[] reply(byte[]... blocks) {
        // For the ID card's 256-byte text and 1024-byte photo the header is 01 00 04 00; it takes
        // 2 bytes per block, so 4 or 6 here.
        byte[] data = new byte[2 * blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            data[2 * i] = (byte) (blocks[i].length >> 8);
            data[2 * i + 1] = (byte) blocks[i].length;
        }
        for (byte[] block : blocks) {
            // Blocks are appended in the same order as their lengths, so each length lines up with
            // its block.
            int pos = data.length;
            data = Arrays.copyOf(data, pos + block.length);
            System.arraycopy(block, 0, data, pos, block.length);
        }
        return data;
    }

    private static IDCardInfo idCard(byte[] text, int type) {
        IDCardInfo info = new IDCardInfo();
        // The type is set before unPacket because it decides how the text is read; type 3 reads a
        // pass number and visa count.
        info.setCardType(type);
        // An empty photo block still needs its length entry.
        byte[] data = reply(text, new byte[0]);
        info.unPacket(data, data.length);
        return info;
    }

    @Test
    public void idCardFieldsAreReadAtTheirOffsets() {
        byte[] photo = Cards.photo(1);
        byte[] data = reply(Cards.idCard(), photo);
        IDCardInfo info = new IDCardInfo();
        info.unPacket(data, data.length);
        assertEquals("张三", info.getName());
        assertEquals("男", info.getSex());
        assertEquals("汉", info.getNation());
        assertEquals("1990年01月02日", info.getBirth());
        assertEquals("北京市东城区景山前街4号", info.getAddress());
        assertEquals("110101199001021234", info.getId());
        assertEquals("北京市公安局东城分局", info.getDepart());
        assertEquals("2020.01.01-2040.01.01", info.getValidityTime());
        assertArrayEquals(photo, info.getPhoto());

        info.unPacket(data, data.length - 1); // the blocks need more than was received
        assertEquals(0, info.getContentLength());
        assertEquals(0, info.getPhotolength());
    }

    @Test
    public void nationCodesGiveTheirNames() {
        // Sex "2" gives 女; codes 57 and 00 have no name and give an empty string. The code itself
        // is the assertion message.
        String[][] codes = {{"56", "基诺"}, {"57", ""}, {"59", "穿青人族"}, {"95", "摩梭人"},
                {"97", "其他"}, {"98", "外籍人士"}, {"00", ""}};
        for (String[] code : codes) {
            IDCardInfo info = idCard(Cards.text(0, "某", 15, "2", 16, code[0], 18, "20000101",
                    94, "2020010120300101"), 1);
            assertEquals(code[0], code[1], info.getNation());
            assertEquals("女", info.getSex());
        }
    }

    @Test
    public void permitsAddPassNumberAndVisaCountAndOpenEndedValidity() {
        IDCardInfo info = idCard(Cards.gatCard(), 3);
        assertEquals("陈大文", info.getName());
        // Permits have no nation field, so it stays null.
        assertNull(info.getNation());
        assertEquals("H12345678", info.getPassNum());
        // The visa count "03" at character 119 is read as the number 3, and a validity ending in
        // 长期 keeps that word after the dash.
        assertEquals(3, info.getVisaTimes());
        assertEquals("2021.05.01-长期", info.getValidityTime());
    }

    @Test
    public void extendedRepliesCarryTheFingerprintBlock() {
        byte[] fingerprints = Cards.photo(3);
        byte[] data = reply(Cards.idCard(), Cards.photo(1), fingerprints);
        IDCardInfo info = new IDCardInfo();
        // unPacketExt expects three length entries: text, photo and fingerprints.
        info.unPacketExt(data, data.length);
        assertEquals("张三", info.getName());
        assertArrayEquals(fingerprints, info.getFpdata());

        // One byte short of the blocks leaves the fingerprint length at 0.
        info.unPacketExt(data, data.length - 1);
        assertEquals(0, info.getFplength());
    }

    @Test
    public void residenceCardFieldsAreReadAtTheirOffsets() {
        byte[] photo = Cards.photo(2);
        // The fingerprint block is empty, but unPacketExt still needs its length entry.
        byte[] data = reply(Cards.prpCard(), photo, new byte[0]);
        IDPRPCardInfo info = new IDPRPCardInfo();
        info.unPacketExt(data, data.length);
        assertEquals("史密斯", info.getCnName());
        assertEquals("SMITH JOHN", info.getEnName());
        assertEquals("男", info.getSex());
        assertEquals("USA", info.getCountry());
        assertEquals("USA110090010101", info.getId());
        assertEquals("1980年02月03日", info.getBirth());
        assertEquals("2020.01.01-2030.01.01", info.getValidityTime());
        assertArrayEquals(photo, info.getPhoto());
    }

    @Test
    public void cardTypeIsTheLetterAtCharacter124() {
        // Two blocks give a 4-byte header for CheckType and three give 6 for CheckTypeEx; the
        // letter sits at byte header + 248.
        byte[] residence = reply(Cards.prpCard(), Cards.photo(1));
        byte[] permit = reply(Cards.gatCard(), new byte[0], new byte[0]);
        byte[] idCard = reply(Cards.idCard(), new byte[0]);
        assertEquals(2, IDPRPCardInfo.CheckType(residence, residence.length));
        assertEquals(3, IDPRPCardInfo.CheckTypeEx(permit, permit.length));
        assertEquals(1, IDPRPCardInfo.CheckType(idCard, idCard.length));
        // At a 6-byte header CheckTypeEx reads character 125, a space, so it gives 1.
        assertEquals(1, IDPRPCardInfo.CheckTypeEx(residence, residence.length)); // 2 bytes off
        // The letter needs bytes 252 and 253, so a length of 253 gives 0 and 254 gives 2.
        assertEquals(0, IDPRPCardInfo.CheckType(residence, 4 + 249));
        assertEquals(2, IDPRPCardInfo.CheckType(residence, 4 + 250));
    }
}
