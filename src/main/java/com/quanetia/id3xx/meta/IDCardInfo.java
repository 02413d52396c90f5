/*
 * Turns a raw card-read buffer into owner details. unPacket reads two big-endian 2-byte lengths
 * (unPacketExt reads a third, for fingerprint data), copies the sections that follow and passes
 * the text section to decodeIdCardBaseInfo. That method decodes UTF-16LE and cuts fixed character
 * ranges into name, sex, nation, birth, address, id, department and validity, turning codes into
 * Chinese strings through the getSex, getNation, getBirthDay and getValidityTime helpers.
 * cardType, set before unpacking, decides whether nation is decoded and whether pass number and
 * visa count are read. Photo and fingerprint bytes are kept raw.
 */
package com.quanetia.id3xx.meta;

import com.quanetia.id3xx.IDCardType;

import java.io.UnsupportedEncodingException;

public class IDCardInfo {
    /**
     * Defaults to TYPE_CARD_SFZ, so a buffer unpacked without setCardType gets its nation decoded
     * and no pass fields.
     */
    private int cardType = IDCardType.TYPE_CARD_SFZ;
    /**
     * Lengths from the last unPacket or unPacketExt header, reset to 0 at every call and when the
     * sections do not fit.
     */
    private int contentLength;
    private int photolength;
    private int fplength;
    /**
     * Replaced only when the matching length is nonzero; a failed or empty unpack leaves the
     * arrays from an earlier call in place.
     */
    private byte[] content;
    private byte[] photo;
    private byte[] fpdata;

    /**
     * Index 0 is blank so that nation codes 1-56 index directly, e.g. code 01 gives 汉; getNation
     * handles the other codes.
     */
    private static final String[] NATION_ARRAY= {"","汉","蒙古",
            "回","藏","维吾尔","苗","彝","壮","布依",
            "朝鲜","满","侗","瑶","白","土家","哈尼",
            "哈萨克","傣","黎","傈僳","佤","畲","高山",
            "拉祜","水","东乡","纳西","景颇","柯尔克孜",
            "土","达斡尔","仫佬","羌","布朗","撒拉",
            "毛南","仡佬","锡伯","阿昌","普米","塔吉克",
            "怒","乌孜别克","俄罗斯","鄂温克","德昂",
            "保安","裕固","京","塔塔尔","独龙","鄂伦春",
            "赫哲","门巴","珞巴","基诺"};

    //基本信息

    //1
    private String name;
    //2
    private String sex;
    //3
    private String nation;
    //4
    private String birth;
    //5
    private String address;
    //6
    private String id;
    //7
    private String depart;
    //8
    private String validityTime;

    //护照
    private String passNum;
    //2个字节，护照
    private int visaTimes;

    /**
     * @param type type of id card
     */
    public void setCardType(int type) {
        // Must be set before unPacket or unPacketExt, because decoding branches on cardType.
        cardType = type;
    }

    /**
     * <p>get name of card owner</p>
     * @return name
     */
    public String getName() {
        return name;
    }

    // keeps only the part before the first zero byte
    protected void setName(String name) {
        // Cuts at the first zero byte of the default-charset encoding; if there is none, or the
        // very first byte is zero, it falls back to trim(), which also strips zero chars at either
        // end.
        byte[] buf = name.getBytes();

        int nLen = buf.length;
        for(int i = 0;i < nLen;i++) {
            if(buf[i] == 0) {
                nLen = i;
                break;
            }
        }

        if(nLen > 0 && nLen < buf.length)
            this.name = new String(buf,0,nLen);
        else
            this.name = name.trim();
    }

    public String getBirth() {
        return birth;
    }

    protected void setBirth(String birth) {
        this.birth = birth;

    }

    /**
     * <p>get id of card owner</p>
     * @return id
     */
    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        // Same zero-byte cut as setName.
        byte[] buf = address.getBytes();

        int nLen = buf.length;
        for(int i = 0;i < nLen;i++) {
            if(buf[i] == 0) {
                nLen = i;
                break;
            }
        }
        if(nLen > 0 && nLen < buf.length)
            this.address = new String(buf,0,nLen);
        else
            this.address = address.trim();
    }

    public String getDepart() {
        return depart;
    }

    private void setDepart(String depart) {
        // Same zero-byte cut as setName.
        byte[] buf = depart.getBytes();

        int nLen = buf.length;
        for(int i = 0;i < nLen;i++) {
            if(buf[i] == 0) {
                nLen = i;
                break;
            }
        }
        if(nLen > 0 && nLen < buf.length)
            this.depart = new String(buf,0,nLen);
        else
            this.depart = depart.trim();
    }

    /**
     * <p>get sex of card owner</p>
     * @return sex happen to be male or female
     */
    public String getSex() {
        return sex;
    }

    protected void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * <p>get nation of card owner</p>
     * @return nation of card owner
     */
    public String getNation() {
        return nation;
    }

    private void setNation(String nation) {
        this.nation = nation;
    }


    public String getValidityTime() {
        return validityTime;
    }

    private static boolean isChinese(char a) {
        // True for characters in the CJK ideograph blocks and in the CJK, full-width and general
        // punctuation blocks.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(a);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                ||ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                ||ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                ||ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }

        return false;
    }

    protected void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }

    private static final String BOY_CODE = "1";

    protected String getSex(String sexCodeString) {
        // Only the exact code "1" gives 男; every other value, blank included, gives 女.
        if (sexCodeString.equals(BOY_CODE))
            return "男";
        else
            return "女";
    }

    private String getNation(String nationNumString) {
        // parseInt throws NumberFormatException for a code that is not an integer, such as blanks.
        int nationNum = Integer.parseInt(nationNumString);

        // Codes 97, 98, 59 and 95 are matched before the 1-56 range; anything else, 0 included,
        // yields an empty string.
        if(nationNum == 97)
        {
            return "其他";
        }
        else if(nationNum == 98)
        {
            return "外籍人士";
        }
        else if(nationNum == 59)
        {
            return "穿青人族";
        }
        else if(nationNum == 95)
        {
            return "摩梭人";
        }
        else if(0 < nationNum && nationNum <= 56)
        {
            return NATION_ARRAY[nationNum];
        }
        else
        {
            return "";
        }
    }

    protected String getBirthDay(String birthdayString) {
        // Expects YYYYMMDD: "19900102" becomes 1990年01月02日; fewer than 8 chars throws
        // StringIndexOutOfBoundsException.
        return birthdayString.substring(0, 4) + "年"

                + birthdayString.substring(4, 6) + "月"

                + birthdayString.substring(6, 8) + "日";
    }


    protected String getValidityTime(String validityTimeString)

    {
        // When 长期 appears, only the start date is formatted ("20100101长期" gives 2010.01.01-长期);
        // otherwise 16 digits give two dates ("2010010120200101" gives 2010.01.01-2020.01.01).
        if (validityTimeString.indexOf("长期") != -1) {
            return validityTimeString.substring(0, 4) + "."

                    + validityTimeString.substring(4, 6) + "."

                    + validityTimeString.substring(6, 8) + "-"

                    + "长期";

        }else{
            return validityTimeString.substring(0, 4) + "."

                    + validityTimeString.substring(4, 6) + "."

                    + validityTimeString.substring(6, 8) + "-"

                    + validityTimeString.substring(8, 12) + "."

                    + validityTimeString.substring(12, 14) + "."

                    + validityTimeString.substring(14, 16);
        }
    }

    private void setPassNum(String passNum) {
        // Same zero-byte cut as setName.
        byte[] buf = passNum.getBytes();
        int nLen = buf.length;
        for(int i = 0;i < nLen;i++) {
            if(buf[i] == 0) {
                nLen = i;
                break;
            }
        }
        if(nLen > 0 && nLen < buf.length)
            this.passNum = new String(buf,0,nLen);
        else
            this.passNum = passNum.trim();
    }

    public String getPassNum() {
        return this.passNum;
    }

    private void setVisaTimes(String stimes) {
        // Two-character field; parseInt throws on non-digits.
        visaTimes = Integer.parseInt(stimes);
    }

    public int getVisaTimes() {
        return visaTimes;
    }

    protected void decodeIdCardBaseInfo(byte[] dataByte) throws UnsupportedEncodingException {
        // Two bytes per character, so a 256-byte text section yields 128 chars.
        String text = new String(dataByte,"UTF-16LE");
        // Re-encodes as UTF-8 and decodes with the platform default charset; the offsets below
        // count characters of that result.
        text = new String(text.getBytes("UTF-8"));

        // Fixed ranges: name 0-15, sex 15, nation 16-18, birth 18-26, address 26-61, id 61-79,
        // department 79-94, validity 94-110, so at least 110 chars are needed, or 121 for GAT;
        // shorter text makes substring throw.
        setName(text.substring(0, 15));
        setSex(getSex(text.substring(15, 16)));
        // Other card types keep whatever nation was set before.
        if(IDCardType.TYPE_CARD_SFZ == cardType){
            setNation(getNation(text.substring(16, 18)));
        }
        setBirth(getBirthDay(text.substring(18, 26)));
        setAddress(text.substring(26, 61));
        setId(text.substring(61, 79).trim());
        setDepart(text.substring(79, 94).trim());
        setValidityTime(getValidityTime(text.substring(94, 110)));
        // Pass number (110-119) and visa count (119-121) exist only in TYPE_CARD_GAT records.
        if(IDCardType.TYPE_CARD_GAT == cardType){
            setPassNum(text.substring(110, 119).trim());
            setVisaTimes(text.substring(119, 121));
        }
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public int getPhotolength() {
        return this.photolength;
    }

    public int getFplength(){
        return this.fplength;
    }

    public byte[] getContent() {
        return this.content;
    }

    public byte[] getPhoto() {
        return this.photo;
    }

    public byte[] getFpdata() {
        return this.fpdata;
    }

    /**
     * <p>parse buffer of data to information of card owner</p>
     * @param buffer buffer of data
     * @param length length of buffer
     */
    public void unPacket(byte[] buffer,int length) {
        // Lengths are cleared first so that every early return leaves them at 0.
        this.contentLength = 0;
        this.photolength = 0;
        this.fplength = 0;
        if(length < 4)
            return;

        // Big-endian: header bytes 01 00 04 00 give 256 text bytes and 1024 photo bytes, needing
        // 4+256+1024 = 1284 bytes.
        this.contentLength = buffer[0]<<8&0xff00;
        this.contentLength +=buffer[1]&0xff;

        this.photolength = buffer[2]<<8&0xff00;
        this.photolength += buffer[3]&0xff;

        // Bounded by both the stated length and the real array size, so neither is overrun; on
        // failure nothing is copied.
        if((4+this.contentLength+this.photolength) > Math.min(length, buffer.length)){
            this.contentLength = 0;
            this.photolength = 0;
            return;
        }

        if(this.contentLength > 0) {
            this.content = new byte[this.contentLength];
            System.arraycopy(buffer, 4, this.content, 0, this.contentLength);
            // An encoding failure is printed and skipped so the photo is still copied; a too-short
            // text section instead throws StringIndexOutOfBoundsException out of unPacket.
            try {
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if(this.photolength > 0) {
            this.photo = new byte[this.photolength];
            // The photo starts right after the text section.
            System.arraycopy(buffer, 4+this.contentLength, this.photo, 0, this.photolength);
        }

    }

    /**
     * <p>parse buffer of data to information of card owner</p>
     * @param buffer buffer of data
     * @param length length of buffer
     */
    public void unPacketExt(byte[] buffer,int length) {
        this.contentLength = 0;
        this.photolength = 0;
        this.fplength = 0;
        // Six-byte header: the text, photo and fingerprint lengths, each big-endian.
        if(length < 6)
            return;

        this.contentLength = buffer[0]<<8&0xff00;
        this.contentLength +=buffer[1]&0xff;

        this.photolength = buffer[2]<<8&0xff00;
        this.photolength += buffer[3]&0xff;

        this.fplength = buffer[4]<<8&0xff00;
        this.fplength += buffer[5]&0xff;

        // All three sections must fit, e.g. lengths 256, 1024 and 1024 need 6+256+1024+1024 = 2310
        // bytes.
        if((6+this.contentLength+this.photolength+this.fplength) > Math.min(length, buffer.length)){
            this.contentLength = 0;
            this.photolength = 0;
            this.fplength = 0;
            return;
        }

        if(this.contentLength > 0) {
            this.content = new byte[this.contentLength];
            System.arraycopy(buffer, 6, this.content, 0, this.contentLength);
            try {
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if(this.photolength > 0) {
            this.photo = new byte[this.photolength];
            System.arraycopy(buffer, 6+this.contentLength, this.photo, 0, this.photolength);
        }

        if(this.fplength > 0) {
            this.fpdata = new byte[this.fplength];
            // Fingerprint data follows text and photo, at offset 6 + contentLength + photolength.
            System.arraycopy(buffer, 6+this.contentLength+this.photolength, this.fpdata, 0, this.fplength);
        }

    }


}
