package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

/**
 * Turns the card photo, as WLTService decodes it, into a Bitmap.
 */
public class IDPhotoHelper {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    /**
     * bgr holds 102 x 126 pixels, 3 bytes each in B, G, R order, rows top-down.
     */
    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        int[] colors = new int[WIDTH * HEIGHT];
        for (int i = 0; i < colors.length; i++) {
            int b = bgr[3 * i] & 0xff;
            int g = bgr[3 * i + 1] & 0xff;
            int r = bgr[3 * i + 2] & 0xff;
            colors[i] = 0xff000000 | r << 16 | g << 8 | b;
        }
        return Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
