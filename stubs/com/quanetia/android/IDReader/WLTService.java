package com.quanetia.android.IDReader;

/**
 * Stand-in for the card-photo (WLT) decoder, the maker's licensed native library, which no
 * registry serves. It decodes nothing: it fills the image with pixels computed from the photo's
 * bytes, so that two photos give two images.
 */
public class WLTService {
    /** 102 x 126 pixels, 3 bytes each (B, G, R). */
    public static final int imgLength = 102 * 126 * 3;

    /**
     * Returns 1 for a 1024-byte photo and a buffer of at least imgLength bytes, -1 otherwise.
     */
    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        if (wlt == null || wlt.length != 1024 || bgr == null || bgr.length < imgLength) {
            return -1;
        }
        for (int i = 0; i < imgLength; i++) {
            bgr[i] = (byte) (wlt[i % wlt.length] + i / wlt.length);
        }
        return 1;
    }
}
