package com.quanetia.id3xx;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Card blocks for the stand-in reader, laid out as a reader sends them. */
public final class Cards {

    /** 128 characters of UTF-16LE text: each field at its character offset, spaces elsewhere. */
    public static byte[] text(Object... offsetsAndFields) {
        char[] chars = new char[128];
        Arrays.fill(chars, ' ');
        for (int i = 0; i < offsetsAndFields.length; i += 2) {
            String field = (String) offsetsAndFields[i + 1];
            field.getChars(0, field.length(), chars, (Integer) offsetsAndFields[i]);
        }
        return new String(chars).getBytes(StandardCharsets.UTF_16LE);
    }

    /** An ordinary ID card (type 1). */
    public static byte[] idCard() {
        return text(0, "张三", 15, "1", 16, "01", 18, "19900102", 26, "北京市东城区景山前街4号",
                61, "110101199001021234", 79, "北京市公安局东城分局", 94, "2020010120400101");
    }

    /** A foreign permanent residence card (type 2). */
    public static byte[] prpCard() {
        return text(0, "SMITH JOHN", 60, "1", 61, "USA110090010101", 76, "USA", 79, "史密斯",
                94, "2020010120300101", 110, "19800203", 118, "01", 120, "1100", 124, "I");
    }

    /** A Hong Kong/Macao/Taiwan residence permit (type 3). */
    public static byte[] gatCard() {
        return text(0, "陈大文", 15, "2", 18, "19851230", 26, "广东省深圳市福田区1号",
                61, "810000198512300026", 79, "深圳市公安局", 94, "20210501长期",
                110, "H12345678", 119, "03", 124, "J");
    }

    /** A 1024-byte photo block. */
    public static byte[] photo(int seed) {
        byte[] wlt = new byte[1024];
        for (int i = 0; i < wlt.length; i++) {
            wlt[i] = (byte) (i * seed);
        }
        return wlt;
    }
}
