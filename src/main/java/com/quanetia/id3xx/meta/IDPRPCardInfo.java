package com.quanetia.id3xx.meta;

import com.quanetia.id3xx.IDCardType;

import java.io.UnsupportedEncodingException;

/**
 * Foreign permanent residence card (type 2). The header and the text, photo and fingerprint blocks
 * are the same as IDCardInfo's; only the layout of the card text differs.
 */
public class IDPRPCardInfo extends IDCardInfo {
    private String enName;
    private String country;

    /**
     * Type of the card in a reply with a 4-byte length header: 2 for 'I' and 3 for 'J' at
     * character 124 of the card text, 1 otherwise, 0 when the buffer is too short to hold it.
     */
    public static int CheckType(byte[] buffer, int length) {
        return checkType(buffer, length, 4);
    }

    /**
     * Same as CheckType, for a reply with a 6-byte length header.
     */
    public static int CheckTypeEx(byte[] buffer, int length) {
        return checkType(buffer, length, 6);
    }

    private static int checkType(byte[] buffer, int length, int headSize) {
        // The card text is UTF-16LE, 2 bytes per character, right after the header.
        int pos = headSize + 124 * 2;
        if (Math.min(length, buffer.length) < pos + 2) {
            return 0;
        }
        char type = (char) ((buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8);
        if (type == 'I') {
            return IDCardType.TYPE_CARD_PRP;
        } else if (type == 'J') {
            return IDCardType.TYPE_CARD_GAT;
        }
        return IDCardType.TYPE_CARD_SFZ;
    }

    @Override
    protected void decodeIdCardBaseInfo(byte[] dataByte) throws UnsupportedEncodingException {
        // Character offsets: English name 0-60, sex 60, card number 61-76, nationality 76-79,
        // Chinese name 79-94, validity 94-110, birth date 110-118.
        String text = new String(dataByte, "UTF-16LE");
        enName = text.substring(0, 60).trim();
        setSex(getSex(text.substring(60, 61)));
        setId(text.substring(61, 76).trim());
        country = text.substring(76, 79);
        setName(text.substring(79, 94));
        setValidityTime(getValidityTime(text.substring(94, 110)));
        setBirth(getBirthDay(text.substring(110, 118)));
    }

    public String getCnName() {
        return getName();
    }

    public String getEnName() {
        return enName;
    }

    public String getCountry() {
        return country;
    }
}
